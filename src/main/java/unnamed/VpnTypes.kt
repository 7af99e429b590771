package unnamed

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** The VPN part of the API: servers, the routes authorized for this account, and a stop code. */
data class RouteConfig(val servers: List<ServerEntry>, val routeList: List<Route>, val stopCode: String?) {
    fun routes(): List<Route> = routeList

    companion object {
        fun parse(json: JSONObject) = RouteConfig(
            json.getJSONArray("servers").objects().map {
                ServerEntry(it.getString("id"), it.getString("name"), it.optBoolean("enabled", true))
            },
            json.getJSONArray("routes").objects().map {
                Route(it.getString("id"), it.getString("name"), it.getString("protocol"), it.getString("endpoint"),
                    it.optString("rate").ifEmpty { null })
            },
            json.optString("stop_code").ifEmpty { null },
        )

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    }
}

data class ServerEntry(val key: String, val name: String, val enabled: Boolean) {
    fun id(): String = key
}

/** An authorized way to a server: route ids are the ids of the servers they reach. */
data class Route(val key: String, val title: String, val protocol: String, val endpoint: String, val rate: String?) {
    fun id(): String = key
    fun name(): String = title
}

class RouteDescription(val rates: String)

fun describe(route: Route) = RouteDescription(listOfNotNull(route.name(), route.rate).joinToString(", "))

fun uiText(resId: Int, vararg args: Any): UiMessage = StringMessage(resId, args.toList())

enum class ConnectionPhase { STARTING, RECONNECTING, CONNECTED, FAILED, DISCONNECTED }

/** What the service shows: the phase, the route or location, and a message; [reason] is the stop code that ended the goal. */
data class StatusUpdate(
    val phase: ConnectionPhase,
    val title: String? = null,
    val protocol: String? = null,
    val message: UiMessage? = null,
    val target: String? = null,
    val summary: UiMessage? = null,
    val reason: String? = null,
)

/** The stop codes that end a goal. */
enum class StopReasons(val code: String) {
    BALANCE_EMPTY("balance_empty"), SIGN_IN_REQUIRED("sign_in_required"), MAINTENANCE("maintenance");

    companion object {
        fun lookup(code: String?): StopReasons? = entries.firstOrNull { it.code == code }
    }
}

data class ErrorInfo(val source: String, val code: String)

/** The VPN session changed while an attempt ran; the attempt is abandoned. */
class StaleSessionException : CancellationException("Stale VPN session")

class ConnectStageException(val stage: String, cause: Throwable) : Exception("VPN stage $stage failed", cause) {
    fun errorInfo() = ErrorInfo(stage, cause?.javaClass?.simpleName ?: "error")
}

/** An error answer of the admission (signaling) server, with its code and HTTP status. */
class SignalingException(val code: String?, private val httpStatus: Int) : Exception("Signaling $httpStatus $code") {
    fun status(): Int = httpStatus
}

class AttemptTimeoutException : Exception("VPN attempt timed out")

/** The engine gave up on a route before its tunnel was up. */
class RouteFailedException(reason: String) : Exception("Route failed: $reason")

fun interface ResultCallback {
    fun onResult(result: Boolean)
}

/** Runs [block] and tells whether it completed without an exception. */
inline fun tryRun(block: () -> Unit): Boolean = try {
    block()
    true
} catch (e: Exception) {
    false
}
