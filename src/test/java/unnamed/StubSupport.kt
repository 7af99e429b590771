package unnamed

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stub API server on the given data and points a fresh app at it as device [deviceId]. */
fun startStub(data: JSONObject, deviceId: String = "device-1"): ApiStubServer {
    val server = ApiStubServer.start(data)
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putString("api_url", server.url()).putString("device_id", deviceId).commit()
    AuthRepository.instance = null
    return server
}

/** Runs the main looper until [done] holds, while background requests complete. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) {
            // Lets the screen's collectors take the state that satisfied the condition.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(10)
    }
}

/** Runs [block] on the main thread, as the screen's coroutines do, idling until it ends. */
fun <T> onMain(block: suspend () -> T): T {
    var result: kotlin.Result<T>? = null
    MainScope().launch { result = runCatching { block() } }
    idleUntil { result != null }
    return result!!.getOrThrow()
}

fun commerceConfig(): JSONObject = JSONObject(
    """{"enabled":true,"minimum_gb":10,"maximum_gb":100,"kopeks_per_gb":1000,"checkout_enabled":true,
    "google_enabled":true,"credentials_enabled":true,"terms_version":"1","trial_bytes":1000}"""
)

fun stubData(vararg accounts: JSONObject, config: JSONObject = commerceConfig(), rateLimit: Int = 0): JSONObject =
    JSONObject().put("config", config).put("accounts", JSONArray(accounts.toList())).put("rate_limit", rateLimit)

fun stubAccount(login: String, vararg devices: String, linked: Boolean = true, remaining: Long = 5000): JSONObject =
    JSONObject().put("id", "acc-$login").put("email", login).put("registered", true).put("login", login)
        .put("password", "secret").put("google_linked", linked).put("display_name", login)
        .put("remaining_bytes", remaining).put("devices", JSONArray(devices.toList()))
