/*
 * Signs a user in with a login and password, then tries to claim a trial and sync purchases. The
 * steps depend on order: the session is reset and fetched first, because the terms version sent
 * with the login comes from that fetched session. Each fetch replaces the session that the
 * following checks read. A failed trial claim or sync does not fail the login, but a missing gift
 * shows an error message.
 */
package unnamed

import com.artykk.vpn.R
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class PasswordLoginJob(
    private val login: String,
    private val password: String,
    private val repository: AuthRepository
) {
    suspend fun invoke() {
        val state = repository.stateHolder
        val normalizedLogin = login.trim().lowercase(Locale.ROOT)
        // Invalid input throws IllegalArgumentException before any session is reset.
        require(isValidCredentials(normalizedLogin, password))

        repository.resetSession()
        state.update { it.copy(loginPromptVisible = false) }
        repository.fetchAccount(true)

        // Throws IllegalStateException when no session came back or it is disabled.
        check(state.value.session?.enabled == true)
        val current = state.value.session
        if (current != null && current.registered && current.login != normalizedLogin) {
            // Another registered login on this session is refused rather than replaced.
            throw ApiException(409, 30, "account_already_signed_in", false)
        }

        // Only log in when no account is signed in yet.
        if (state.value.session?.registered != true) {
            val loginRequest = JSONObject()
                .put("login", normalizedLogin)
                .put("password", password)
            val termsVersion = state.value.session?.termsVersion ?: error("Terms unavailable")
            repository.api.request("/v1/beta/commerce/password/login", loginRequest.put("terms_version", termsVersion))

            // Refetch so the check below sees the session created by the login request.
            repository.fetchAccount(true)
        }

        val loggedSession = state.value.session
        check(loggedSession != null && loggedSession.registered && loggedSession.login == normalizedLogin)

        // True only when claimTrial throws and the current state then shows no active gift;
        // cancellation is always rethrown.
        val needsStateUpdate = try {
            repository.claimTrial(false)
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            try {
                repository.fetchAccount(true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The gift state below is judged from whatever state is current.
            }
            state.value.session?.trialStatus != TrialStatus.GRANTED
        }

        try {
            repository.purchaseFlow.sync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed refresh does not affect the login result.
        }

        if (needsStateUpdate) {
            // The error is set last, after the sync, so the sync does not overwrite it.
            state.update { it.copy(error = StringMessage(R.string.gift_activation_failed, emptyList())) }
        }
    }
}
