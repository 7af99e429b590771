/*
 * Reads app settings from the private "settings" shared preferences. The API address falls back to
 * a string resource, and the CA and last login fall back to an empty string. Whenever a registered
 * session is reported, its login is recorded.
 */
package unnamed

import android.content.Context
import com.artykk.vpn.R
import java.util.UUID

/** The app's settings: the API address and CA, this device's id and the last signed-in login. */
class Preferences(private val context: Context) : StateListener {
    private val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    val apiUrl: String get() = settings.getString("api_url", null) ?: context.getString(R.string.api_url)
    val caCertificate: String get() = settings.getString("ca_certificate", null) ?: ""
    val lastLogin: String get() = settings.getString("last_login", null) ?: ""

    val deviceId: String
        /**
         * Synchronized so that two first calls cannot each create and store a different random id.
         */
        @Synchronized get() = settings.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { settings.edit().putString("device_id", it).apply() }

    override fun onState(session: SessionInfo) {
        if (session.registered) settings.edit().putString("last_login", session.login).apply()
    }
}

fun interface StateListener {
    fun onState(session: SessionInfo)
}

fun interface CheckoutLauncher {
    fun open(orderId: String): Boolean
}
