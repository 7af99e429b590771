package unnamed

import com.artykk.vpn.MainActivity
import com.artykk.vpn.R
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** Asks the server for a Google sign-in URL; the URL is kept only while no reset came in between. */
internal class AuthSync(
    private val repository: AuthRepository,
    private val previousVersion: Long,
    private val request: JSONObject?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.fetchAccount(false)
        val termsVersion = repository.state.value.session?.termsVersion ?: error("Terms unavailable")
        val body = (request ?: JSONObject()).put("terms_version", termsVersion)
        val url = JSONObject(repository.api.request("/v1/beta/commerce/google/start", body)).optString("url")
        if (url.isBlank()) throw BrowserSignInException()
        if (repository.resetVersion.get() == previousVersion) {
            repository.stateHolder.update { it.copy(signInUrl = url) }
        }
    }
}

/** Prepares the password sign-in: reads a fresh config, then shows the login form through [handle]. */
internal class AuthSetup(
    private val repository: AuthRepository,
    private val handle: MainActivityHandle,
    private val login: String?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.fetchAccount(true)
        val session = repository.state.value.session
        if (session?.credentialsEnabled != true) {
            throw ApiException(403, 0, "credentials_disabled", false)
        }
        repository.stateHolder.update { it.copy(loginPromptVisible = true) }
        handle.run(login)
    }
}

/** Shows each account state on the activity while it collects. */
internal class AuthStateCollector(
    private val repository: AuthRepository?,
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository?.state?.collect { activity.render(it) }
    }
}

/** Moves the activity's focus to the login form, on its main thread, filling in a login when given. */
class MainActivityHandle(private val activity: MainActivity, private val field: EditText?, @Suppress("UNUSED_PARAMETER") kind: Int) {
    fun run(login: String?) {
        activity.runOnUiThread {
            val target = field ?: activity.requireViewById(R.id.login)
            if (login != null) target.setText(login)
            target.requestFocus()
        }
    }
}
