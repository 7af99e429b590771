package unnamed

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

/**
 * Chooses the route of each attempt within a goal: each candidate is tried once per round, the
 * current route is kept while it works, and a failed one is retried only a few times.
 */
class RouteSelector {
    @Volatile
    var candidates: List<String> = emptyList()
        private set
    private val tried = HashSet<String>()
    private val retries = HashMap<String, Int>()
    private var current: String? = null

    /** Runs a step; a connecting step is timed, and its failure drops the current route. */
    suspend fun <T> runStep(connecting: Boolean, step: suspend () -> T): T {
        if (!connecting) return step()
        return try {
            withTimeout(CONNECT_TIMEOUT_MS) { step() }
        } catch (e: TimeoutCancellationException) {
            current = null
            throw ConnectStageException("connect", AttemptTimeoutException())
        } catch (e: Exception) {
            if (e !is CancellationException) current = null
            throw e
        }
    }

    fun setCandidates(ids: List<String>) {
        candidates = ids
    }

    fun currentRouteId(): String? = current

    /** The current route while it is ranked, otherwise the best one not yet tried this round. */
    fun nextRouteId(ranked: List<String>): String? {
        val next = current?.takeIf { it in ranked } ?: ranked.firstOrNull { it !in tried } ?: return null
        tried += next
        current = next
        return next
    }

    /** Keeps [routeId] for the next attempt unless it has used up its retries. */
    fun retry(routeId: String): Boolean {
        val count = retries.getOrDefault(routeId, 0)
        if (count >= MAX_RETRIES) return false
        retries[routeId] = count + 1
        current = routeId
        return true
    }

    fun reset() {
        tried.clear()
        retries.clear()
        current = null
        candidates = emptyList()
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 20_000L
        const val MAX_RETRIES = 2
    }
}

/** Failures and first connection time of a goal's attempts, and which failures are worth another attempt. */
class AttemptTracker {
    var failures = 0
    var connectedSince: Long? = null

    /**
     * Counts the failure; a failed engine start, an HTTP 4xx answer, a program error (RuntimeException)
     * and a long run of failures are final.
     */
    fun isRetryable(stage: String, errorInfo: ErrorInfo?, cause: Throwable): Boolean {
        failures++
        return failures <= MAX_FAILURES && stage != "engine_start" &&
            errorInfo?.code?.startsWith("http_4") != true && cause !is RuntimeException
    }

    companion object {
        const val MAX_FAILURES = 5
    }
}
