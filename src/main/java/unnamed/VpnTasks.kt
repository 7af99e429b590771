package unnamed

import com.artykk.vpn.MediaVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.FileDescriptor
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Gives the route config: the cached one when resuming without a forced reload, otherwise the API's
 * (null when it cannot be loaded). A config that differs from the cached one asks for a server check.
 */
class LoadConfigTask(
    private val service: MediaVpnService,
    private val forceReload: Ref.BooleanRef,
    private val shouldResume: Boolean,
    private val needsServerCheck: Ref.BooleanRef,
) : suspend () -> RouteConfig? {
    override suspend fun invoke(): RouteConfig? {
        val cached = service.routeConfig
        if (cached != null && shouldResume && !forceReload.element) return cached
        val loaded = try {
            RouteConfig.parse(JSONObject(MediaVpnService.accounts(service).api.request(MediaVpnService.CONFIG_PATH, null)))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return null
        }
        if (loaded != cached) needsServerCheck.element = true
        service.routeConfig = loaded
        return loaded
    }
}

/** Measures the TCP connect time of each candidate's endpoint; an unreachable one loses its latency. */
class ServerCheckTask(
    private val config: RouteConfig,
    private val service: MediaVpnService,
    private val selector: RouteSelector,
    private val goalId: Long,
    private val sessionId: Long,
) : suspend () -> RouteConfig? {
    override suspend fun invoke(): RouteConfig? {
        val probes = MediaVpnService.probes(service)
        val routes = config.routes().filter { it.id() in selector.candidates }
        val job = service.scope.launch {
            routes.map { route -> async { probes.record(route.id(), probe(route.endpoint)) } }.awaitAll()
        }
        probes.job = job
        job.join()
        MediaVpnService.ensureActive(service, goalId)
        if (MediaVpnService.sessions(service).state().value.id() != sessionId) throw StaleSessionException()
        return config
    }

    private fun probe(endpoint: String): Long? = try {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(endpoint.substringBeforeLast(':'), endpoint.substringAfterLast(':').toInt()), 1500) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        null
    }
}

/**
 * Connects a route: admission at the API ("m_admission" stage), then the engine process started with the
 * route's endpoint and the admission token, and awaited until it reports its tunnel "up". Gives the engine
 * and the route's protocol.
 */
class ConnectRouteTask(
    private val service: MediaVpnService,
    private val route: Route,
    private val goalId: Long,
    private val reconnecting: Ref.BooleanRef,
    private val tunnelStarted: Ref.BooleanRef,
) : suspend () -> Pair<ProcessHandle, String> {
    override suspend fun invoke(): Pair<ProcessHandle, String> {
        val phase = if (reconnecting.element) ConnectionPhase.RECONNECTING else ConnectionPhase.STARTING
        service.publishStatus(goalId, StatusUpdate(phase, route.name(), route.protocol, target = route.id()), null)
        val admission = try {
            MediaVpnService.accounts(service).api.request(MediaVpnService.ADMISSION_PATH, JSONObject().put("route", route.id()))
        } catch (e: ApiException) {
            throw ConnectStageException("m_admission", SignalingException(e.code, e.status))
        } catch (e: NetworkException) {
            throw ConnectStageException("m_admission", e)
        }
        val command = service.engineCommand() + listOf(route.endpoint, JSONObject(admission).getString("token"))
        val process = try {
            ProcessBuilder(command).start()
        } catch (e: IOException) {
            throw ConnectStageException("engine_start", e)
        }
        val handle = ProcessHandle(process, FileDescriptor())
        tunnelStarted.element = true
        try {
            service.register(goalId, handle)
            while (true) {
                val line = handle.pollReply()
                if (line == "up") return handle to route.protocol
                if (line?.startsWith("exit ") == true || line == null && !process.isAlive) {
                    val reason = line?.removePrefix("exit ") ?: "engine"
                    service.engineError = reason
                    throw RouteFailedException(reason)
                }
                if (line == null) delay(MediaVpnService.POLL_MS)
            }
        } catch (e: Throwable) {
            process.destroy()
            throw e
        }
    }
}

/** Makes a server the goal's current one (its id and name), on the main thread. */
class ApplyServerTask(
    private val service: MediaVpnService,
    private val goalId: Long,
    private val serverId: String,
    private val name: String,
    kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.goals.find(goalId)?.let {
            it.serverId = serverId
            it.serverName = name
        }
    }
}

/** Ends a goal on the main thread, with the stop reason when one is given. */
class GoalEndRunnable(
    private val service: MediaVpnService,
    private val goalId: Long,
    private val reason: String?,
    kind: Int,
) : Runnable {
    override fun run() {
        service.endGoal(goalId, StatusUpdate(ConnectionPhase.DISCONNECTED, reason = reason))
    }
}
