package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

/** What the user asked the VPN service for: a connection, to [serverId] or to the best route when null. */
class Goal(val id: Long, @Volatile var serverId: String?) {
    @Volatile
    var serverName: String? = null

    /** The server the ranking starts from, or null to let the statistics choose. */
    fun mode(): String? = serverId
}

/** The service's goal; at most one is current. */
class Goals {
    @Volatile
    var current: Goal? = null

    fun find(goalId: Long): Goal? = current?.takeIf { it.id == goalId }
}

class VpnSession(private val value: Long) {
    fun id(): Long = value
}

/** The VPN session counter; each new goal starts a session and makes older attempts stale. */
class Sessions {
    private val flow = MutableStateFlow(VpnSession(0))

    fun state(): StateFlow<VpnSession> = flow

    fun next() {
        flow.value = VpnSession(flow.value.id() + 1)
    }
}

/** Recorded latency and failures of the routes, per account, and the ranking made from them. */
class RouteStats {
    private class Stat(var latency: Long? = null, var failures: Int = 0)

    private val stats = HashMap<Pair<String?, String>, Stat>()

    private fun stat(accountKey: String?, id: String) = stats.getOrPut(accountKey to id) { Stat() }

    @Synchronized
    fun retain(ids: Set<String>) {
        stats.keys.retainAll { it.second in ids }
    }

    @Synchronized
    fun recordLatency(id: String, latency: Long, accountKey: String?) {
        stat(accountKey, id).latency = latency
    }

    @Synchronized
    fun markConnected(id: String) {
        stats.forEach { (key, stat) -> if (key.second == id) stat.failures = 0 }
    }

    @Synchronized
    fun markFailed(accountKey: String?, id: String) {
        stat(accountKey, id).failures++
    }

    /**
     * Route ids of [config] by fewest failures, then lowest latency; the [preferred] route comes first and
     * the goal's server ([mode]) next; [excluded] routes are left out.
     */
    @Synchronized
    fun rank(config: RouteConfig, accountKey: String?, preferred: String?, mode: String?, excluded: Set<String>?): List<String> =
        config.routes().map { it.id() }
            .filter { excluded == null || it !in excluded }
            .sortedWith(compareBy({ stats[accountKey to it]?.failures ?: 0 }, { stats[accountKey to it]?.latency ?: Long.MAX_VALUE }))
            .sortedBy { if (it == preferred) 0 else if (it == mode) 1 else 2 }
}

/** Latency probes of the servers, and the health of the routes whose tunnels were used. */
class Probes {
    private val latencies = ConcurrentHashMap<String, Long>()
    private val unhealthy = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    var job: Job? = null

    fun record(id: String, latency: Long?) {
        if (latency == null) latencies.remove(id) else latencies[id] = latency
    }

    fun latency(id: String): Long? = latencies[id]

    /** Routes of [config] whose tunnel was found unhealthy. */
    fun excludedRoutes(config: RouteConfig, accountKey: String?): Set<String> =
        config.routes().map { it.id() }.filter { it in unhealthy }.toSet()

    /** The handle by which a route's health is reported. */
    fun lease(route: Route): String = route.id()

    fun setHealthy(lease: String, healthy: Boolean) {
        if (healthy) unhealthy.remove(lease) else unhealthy.add(lease)
    }
}
