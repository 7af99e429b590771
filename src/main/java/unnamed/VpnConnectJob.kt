/*
 * Runs one connection attempt for a VPN goal as a suspend lambda: true leaves the goal open for
 * another attempt, false means the goal was ended, failed or stopped here. It loads route
 * configuration, optionally checks servers, ranks routes and takes the next one from
 * RouteSelector, then connects and suspends until the tunnel exits. State carried between attempts
 * lives in the Ref holders passed in, so flags such as forceReload and needsServerCheck set here
 * steer the next call. Goal endings are posted to the service handler, while cancellation and a
 * changed session surface as exceptions.
 */
package unnamed

import android.os.SystemClock
import com.artykk.vpn.MediaVpnService
import com.artykk.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * The Ref fields are shared with the caller and across attempts, so writes to them are how this
 * job reports results beyond its Boolean return.
 */
class VpnConnectJob(
    val service: MediaVpnService,
    val goalId: Long,
    val selectedRoute: Ref.ObjectRef<Route?>,
    val sequence: Int,
    val routeSelector: RouteSelector,
    val forceReload: Ref.BooleanRef,
    val pinnedRouteId: Ref.ObjectRef<String?>,
    val needsServerCheck: Ref.BooleanRef,
    val reconnecting: Ref.BooleanRef,
    val locationName: String,
    val statusMessage: Ref.ObjectRef<UiMessage?>,
    val sessionId: Long,
    val wasConnected: Ref.BooleanRef,
    val activeRoute: Ref.ObjectRef<String?>,
    val attemptTracker: AttemptTracker,
    val lastRouteId: Ref.ObjectRef<Any?>,
    val droppedRoute: Ref.ObjectRef<String?>,
    val failureFlag: Ref.BooleanRef,
    val shouldResume: Boolean
) : suspend () -> Boolean {

    /**
     * Between suspension points it calls ensureActive for goalId, so an attempt whose goal stopped
     * meanwhile does not go on to change status, stats or tunnels.
     */
    override suspend fun invoke(): Boolean {
        MediaVpnService.ensureActive(service, goalId)
        MediaVpnService.cancelProbes(service)

        // The config step runs with false as its first argument, while the connect step later
        // passes true.
        var config: RouteConfig? =
            routeSelector.runStep(false, LoadConfigTask(service, forceReload, shouldResume, needsServerCheck))
        MediaVpnService.ensureActive(service, goalId)

        // A stop code counts only when StopReasons.lookup recognizes it; otherwise the attempt
        // continues with the loaded config.
        val stopCode = if (config != null && StopReasons.lookup(config.stopCode) != null) config.stopCode else null
        if (stopCode != null) {
            service.handler.post(GoalEndRunnable(service, goalId, stopCode, 1))
            return false
        }

        val loaded = config
        if (loaded != null) {
            // A successful load consumes the reload request, so the next attempt reuses config
            // unless a later HTTP 401 retry sets it again.
            forceReload.element = false
        }
        // With no pinned route, the selector's candidates are reset from this config before
        // ranking narrows them further.
        if (loaded != null && pinnedRouteId.element == null) {
            // Only enabled servers that have an authorized route are offered as candidates.
            val candidates = loaded.servers.filter { server ->
                server.enabled && loaded.routes().any { it.id() == server.id() }
            }
            routeSelector.setCandidates(candidates.map { it.id() })
        }

        if (loaded != null && needsServerCheck.element) {
            // The phase depends only on the reconnecting flag, so the same checking message is
            // shown for first starts and reconnects.
            val phase = if (reconnecting.element) ConnectionPhase.RECONNECTING else ConnectionPhase.STARTING
            val status = StatusUpdate(
                phase = phase,
                message = uiText(R.string.checking_servers),
                target = locationName
            )
            service.publishStatus(goalId, status, uiText(R.string.checking_servers))
            config = routeSelector.runStep(false, ServerCheckTask(loaded, service, routeSelector, goalId, sessionId))
            MediaVpnService.ensureActive(service, goalId)
            // The check runs once; it is re-armed at the end when a retryable failure hits an
            // unpinned route.
            needsServerCheck.element = false
        }

        val current = config
        // The server check may return a config carrying a stop code of its own, so the stop test
        // is repeated on its result.
        val currentStopCode =
            if (current != null && StopReasons.lookup(current.stopCode) != null) current.stopCode else null
        if (currentStopCode != null) {
            service.handler.post(GoalEndRunnable(service, goalId, currentStopCode, 1))
            return false
        }

        // No config: a restricted account ends the goal, otherwise the account notice is saved and
        // true asks for another attempt with a reset selector.
        if (current == null) {
            if (MediaVpnService.accounts(service).state.value.isRestricted()) {
                service.handler.post(GoalEndRunnable(service, goalId, null, 1))
                return false
            }
            statusMessage.element = MediaVpnService.accounts(service).state.value.notice
            routeSelector.reset()
            return true
        }

        val servers = current.servers
        // Stats for routes missing from the current config are dropped before latencies are
        // recorded and routes ranked.
        MediaVpnService.routeStats(service).retain(current.routes().map { it.id() }.toSet())
        if (MediaVpnService.accounts(service).state.value.isRestricted()) {
            service.handler.post(GoalEndRunnable(service, goalId, null, 1))
            return false
        }
        // Only servers with a latency reading from the probes feed new samples into the route
        // stats.
        for (server in servers) {
            val latency = MediaVpnService.probes(service).latency(server.id())
            if (latency != null) {
                MediaVpnService.routeStats(service)
                    .recordLatency(server.id(), latency.toDouble().toLong(), MediaVpnService.accounts(service).accountKey())
            }
        }

        // The goal may have been removed while earlier steps suspended; a missing goal ends the
        // attempt as a cancellation.
        val goal = service.goals.find(goalId) ?: throw CancellationException("Stopped VPN goal")
        // If the goal's own server is still enabled and authorized, it is applied on the main
        // thread before ranking.
        val goalServer = servers.firstOrNull { server ->
            server.id() == goal.serverId && server.enabled && current.routes().any { it.id() == server.id() }
        }
        if (goalServer != null) {
            withContext(
                Dispatchers.Main.immediate,
                ApplyServerTask(service, goalId, goalServer.id(), goalServer.name, 1)
            )
        }

        val activeGoal = service.goals.find(goalId) ?: throw CancellationException("Stopped VPN goal")
        // Probe exclusions apply only without a pinned route, and are passed to rank only when
        // there is also no preferred route.
        val excluded = if (pinnedRouteId.element == null) {
            MediaVpnService.probes(service).excludedRoutes(current, MediaVpnService.accounts(service).accountKey())
        } else {
            emptySet()
        }
        val preferred = routeSelector.currentRouteId()
        val ranked = MediaVpnService.routeStats(service).rank(
            current,
            MediaVpnService.accounts(service).accountKey(),
            preferred ?: pinnedRouteId.element,
            activeGoal.mode(),
            if (pinnedRouteId.element == null && preferred == null) excluded else null
        )
        routeSelector.setCandidates(ranked)
        // A null next id means nothing is left to try: the account is refreshed, the selector
        // reset, and true asks for a fresh round.
        val nextId = routeSelector.nextRouteId(ranked)
        if (nextId == null) {
            MediaVpnService.accounts(service).refresh(false)
            MediaVpnService.ensureActive(service, goalId)
            routeSelector.reset()
            return true
        }

        // nextId must match a route in the current config, or first throws.
        selectedRoute.element = current.routes().first { it.id() == nextId }
        val nextServer = current.servers.firstOrNull { it.id() == nextId && it.enabled }
        if (nextServer != null) {
            withContext(
                Dispatchers.Main.immediate,
                ApplyServerTask(service, goalId, nextServer.id(), nextServer.name, 1)
            )
        }

        val route = selectedRoute.element ?: error("No authorized route")
        val rates = describe(route).rates
        val lease = MediaVpnService.probes(service).lease(route)
        // Set by the connect task; afterwards it decides whether a failure should also mark the
        // probe lease unhealthy.
        val tunnelStarted = Ref.BooleanRef()

        // Success and normal tunnel exit return from inside the try; only caught non-cancellation
        // exceptions reach the failure handling below.
        val failure: Exception = try {
            val (tunnel, protocol) =
                routeSelector.runStep(true, ConnectRouteTask(service, route, goalId, reconnecting, tunnelStarted))
            MediaVpnService.ensureActive(service, goalId)
            // A session change during connect means this tunnel belongs to an outdated session, so
            // it is abandoned rather than published as connected.
            if (MediaVpnService.sessions(service).state().value.id() != sessionId) {
                throw StaleSessionException()
            }

            wasConnected.element = true
            MediaVpnService.onConnected(service)
            activeRoute.element = route.id()
            MediaVpnService.probes(service).setHealthy(lease, true)
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // The failure count resets on each connection, but connectedSince keeps the first
            // connect time until something else clears it.
            attemptTracker.failures = 0
            if (attemptTracker.connectedSince == null) {
                attemptTracker.connectedSince = elapsedRealtime
            }
            MediaVpnService.routeStats(service).markConnected(route.id())
            service.publishStatus(
                goalId,
                StatusUpdate(
                    ConnectionPhase.CONNECTED,
                    route.name(),
                    protocol,
                    uiText(R.string.secure_connection_working),
                    route.id()
                ),
                uiText(R.string.connected_route_rates, rates, "")
            )

            MediaVpnService.attachTunnel(service, tunnel)
            // Clearing lastRouteId happens only after the tunnel is attached.
            lastRouteId.element = null
            // Suspends until the tunnel ends and returns the reason it ended.
            val exitReason = MediaVpnService.awaitTunnelExit(service, tunnel, attemptTracker)
            if (MediaVpnService.sessions(service).state().value.id() != sessionId) {
                throw StaleSessionException()
            }
            // Health and engine exits refresh the account and mark the lease unhealthy before the
            // exit reason is classified.
            if (listOf("health", "engine").contains(exitReason)) {
                MediaVpnService.accounts(service).refresh(false)
                MediaVpnService.ensureActive(service, goalId)
                MediaVpnService.probes(service).setHealthy(lease, false)
            }

            // Access revocation or a recognized stop reason ends the goal instead of reconnecting.
            if (exitReason == "access_revoked" || StopReasons.lookup(exitReason) != null) {
                service.handler.post(GoalEndRunnable(service, goalId, exitReason, 1))
                return false
            }
            val engineError = if (exitReason == "engine") MediaVpnService.engineError(service) else null
            // For example, exit "engine" with no engine error records a dropped route without a
            // stats failure, while "engine" with an error, like "health", marks the route failed
            // instead.
            if (listOf("plan_changed", "network").contains(exitReason) || exitReason == "engine" && engineError == null) {
                droppedRoute.element = route.id()
            }
            if (exitReason == "health" || exitReason == "engine" && engineError != null) {
                MediaVpnService.routeStats(service)
                    .markFailed(MediaVpnService.accounts(service).accountKey(), route.id())
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e
        }

        MediaVpnService.ensureActive(service, goalId)
        if (MediaVpnService.sessions(service).state().value.id() != sessionId) {
            throw StaleSessionException()
        }
        MediaVpnService.accounts(service).refresh(false)
        MediaVpnService.ensureActive(service, goalId)

        // Only admission-stage failures are checked for a signaling error with an account code.
        val stageError = failure as? ConnectStageException
        val admissionCause = stageError?.takeIf { it.stage == "m_admission" }?.cause
        val signalingError = admissionCause as? SignalingException
        if (listOf("balance_empty", "account_sign_in_required").contains(signalingError?.code)) {
            // Code "balance_empty" stays "balance_empty"; "account_sign_in_required" is posted as
            // "sign_in_required".
            val reason = if (signalingError?.code != "balance_empty") "sign_in_required" else "balance_empty"
            service.handler.post(GoalEndRunnable(service, goalId, reason, 1))
            routeSelector.reset()
            return false
        }

        // A signaling error becomes an http_ code from its status; otherwise the stage's info or
        // the service's last error is used.
        val errorInfo = if (signalingError != null) {
            ErrorInfo("signaling_http", "http_" + signalingError.status())
        } else {
            stageError?.errorInfo() ?: service.lastErrorInfo()
        }

        MediaVpnService.cancelProbes(service)
        if (MediaVpnService.accounts(service).state.value.isRestricted()) {
            service.handler.post(GoalEndRunnable(service, goalId, null, 1))
            return false
        }
        MediaVpnService.cancelProbes(service)

        // A timeout retries the same route when the selector allows it; either way true asks the
        // caller for another attempt.
        if (stageError?.cause is AttemptTimeoutException) {
            if (!routeSelector.retry(route.id())) {
                routeSelector.reset()
            }
            return true
        }

        if (listOf("http_401", "http_403").contains(errorInfo?.code)) {
            // For example, http_401 with a retry granted forces a config reload first; http_403,
            // or a 401 without retry, resets the selector.
            if (errorInfo?.code == "http_401" && routeSelector.retry(route.id())) {
                forceReload.element = true
                return true
            }
            routeSelector.reset()
            return true
        }

        // A RouteFailedException is never retried, and neither is a failure judged not retryable;
        // both skip the route-failure bookkeeping below.
        val skipped = failure is RouteFailedException
        val retryable = if (!skipped) {
            // Failures that are not ConnectStageException are judged as stage "exit_check" with
            // the exception itself as cause.
            val stage = stageError?.stage ?: "exit_check"
            val cause = stageError?.cause ?: failure
            attemptTracker.isRetryable(stage, errorInfo, cause)
        } else {
            false
        }

        if (!skipped && !retryable) {
            // After an earlier successful connection, a hard failure leaves the goal in a failed
            // state for the user to choose another connection instead of stopping it.
            if (wasConnected.element) {
                failureFlag.element = true
                val status = StatusUpdate(
                    phase = ConnectionPhase.FAILED,
                    title = route.name(),
                    message = uiText(R.string.connection_unavailable_choose),
                    target = route.id()
                )
                service.publishStatus(goalId, status, uiText(R.string.connection_unavailable))
                return false
            }
            // Never connected: depending on checkAccess the goal either fails with an access
            // message or is stopped with failureFlag set.
            if (MediaVpnService.checkAccess(service)) {
                MediaVpnService.failGoal(service, uiText(R.string.connection_access_failed), goalId)
            } else {
                failureFlag.element = true
                MediaVpnService.stopGoal(service, goalId)
            }
            return false
        }

        MediaVpnService.routeStats(service).markFailed(MediaVpnService.accounts(service).accountKey(), route.id())
        // HTTP errors are not held against the lease; other failures after the tunnel started mark
        // it unhealthy.
        if (tunnelStarted.element && (errorInfo == null || !errorInfo.code.startsWith("http_"))) {
            MediaVpnService.probes(service).setHealthy(lease, false)
        }
        // Unpinned attempts re-run the server check on the next call.
        if (pinnedRouteId.element == null) {
            needsServerCheck.element = true
        }
        return true
    }
}
