package unnamed

import org.json.JSONObject

/** Calls the commerce API at [Clock.url] on behalf of this device. */
class ApiClient(private val clock: Clock, private val prefs: Preferences) {
    private val client by lazy { SwitchTask(5, clock).invoke() as ClientImpl }

    fun request(path: String, body: JSONObject?): String =
        client.call(clock.url + path, body?.toString(), prefs.deviceId)

    fun loadDevices(accountId: String): String = request("/v1/beta/commerce/accounts/$accountId/devices", null)
}

/** Reads public API documents that do not depend on the device. */
object ConfigRequest {
    fun fetch(clock: Clock, path: String): String =
        (SwitchTask(5, clock).invoke() as ClientImpl).call(clock.url + path, null, null)
}

fun JSONObject.toLong(name: String): Long = when (val value = get(name)) {
    is Number -> value.toLong()
    else -> value.toString().toLong()
}
