/*
 * Runs one connection goal at a time. ACTION_CONNECT ends the current goal and starts a new one
 * with a fresh id. That goal's loop on the IO scope keeps calling VpnConnectJob, waiting
 * RETRY_DELAY_MS between calls, until it returns false, is cancelled or throws. The current goal
 * and the engine handle are changed under synchronized(goals). failGoal and stopGoal both end a
 * goal through endGoal, which publishes the final status, clears the goal, cancels the loop and
 * shuts the engine down. The companion functions give the connect job access to service state, and
 * ensureActive aborts work whose goal is no longer found.
 */
package com.artykk.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.AttemptTracker
import unnamed.AuthRepository
import unnamed.ConnectionPhase
import unnamed.ErrorInfo
import unnamed.Goal
import unnamed.Goals
import unnamed.ProcessHandle
import unnamed.ProcessShutdownJob
import unnamed.Probes
import unnamed.ResultCallback
import unnamed.Route
import unnamed.RouteConfig
import unnamed.RouteSelector
import unnamed.RouteStats
import unnamed.Sessions
import unnamed.StatusUpdate
import unnamed.UiMessage
import unnamed.VpnConnectJob
import unnamed.uiText
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * The VPN service: for the current goal it runs connection attempts ([VpnConnectJob]) until one ends it.
 * Intents: action [ACTION_CONNECT] with the optional extra [EXTRA_SERVER_ID] (a server id of the route
 * config; none lets the ranking choose), or action [ACTION_DISCONNECT]. The published status is [status].
 * The engine command is the "settings" preference "engine_command" (space-separated).
 */
class MediaVpnService : VpnService() {
    val handler = Handler(Looper.getMainLooper())
    val goals = Goals()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. onDestroy cancels the whole
     * scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * engine is written only under synchronized(goals), by register and endGoal. The volatile read
     * lets other threads see the latest handle.
     */
    @Volatile
    internal var engine: ProcessHandle? = null
        private set
    private val stats = RouteStats()
    private val probes = Probes()
    private val sessions = Sessions()
    /**
     * The loop of the latest goal. Goal ids grow from 1, since lastGoalId starts at 0 and is
     * pre-incremented.
     */
    private var loop: Job? = null
    private var lastGoalId = 0L

    @Volatile
    internal var routeConfig: RouteConfig? = null

    /**
     * Set by awaitTunnelExit to "exit code N" on a non-zero exit, and cleared by onConnected.
     * lastErrorInfo wraps it.
     */
    @Volatile
    internal var engineError: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action does nothing, and disconnecting with no current goal
        // is a no-op. START_NOT_STICKY keeps the system from restarting the service after it is
        // killed.
        when (intent?.action) {
            ACTION_CONNECT -> startGoal(intent.getStringExtra(EXTRA_SERVER_ID))
            ACTION_DISCONNECT -> goals.current?.let { stopGoal(this, it.id) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        goals.current?.let { stopGoal(this, it.id) }
        scope.cancel()
        super.onDestroy()
    }

    private fun startGoal(serverId: String?) {
        // The previous goal is ended first, so its DISCONNECTED status is published and its engine
        // shut down before the new goal becomes current.
        goals.current?.let { stopGoal(this, it.id) }
        val goal = Goal(++lastGoalId, serverId)
        synchronized(goals) { goals.current = goal }
        sessions.next()
        loop = scope.launch { runGoal(goal) }
    }

    private suspend fun runGoal(goal: Goal) {
        val selector = RouteSelector()
        // These Refs outlive each attempt, so every VpnConnectJob sees and updates what the
        // previous one left. sequence numbers the attempts from 0, and the last argument is
        // connected as the previous attempt left it.
        val route = Ref.ObjectRef<Route?>()
        val forceReload = Ref.BooleanRef()
        val pinned = Ref.ObjectRef<String?>()
        val needsCheck = Ref.BooleanRef().apply { element = true }
        val reconnecting = Ref.BooleanRef()
        val notice = Ref.ObjectRef<UiMessage?>()
        val connected = Ref.BooleanRef()
        val activeRoute = Ref.ObjectRef<String?>()
        val tracker = AttemptTracker()
        val lastRoute = Ref.ObjectRef<Any?>()
        val droppedRoute = Ref.ObjectRef<String?>()
        val failed = Ref.BooleanRef()
        var sequence = 0
        try {
            while (VpnConnectJob(
                    this, goal.id, route, sequence++, selector, forceReload, pinned, needsCheck, reconnecting,
                    goal.serverName ?: goal.serverId.orEmpty(), notice, sessions.state().value.id(), connected,
                    activeRoute, tracker, lastRoute, droppedRoute, failed, connected.element
                ).invoke()
            ) {
                // The next attempt is marked as reconnecting exactly when the previous one ended
                // connected.
                reconnecting.element = connected.element
                delay(RETRY_DELAY_MS)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a stopped goal is not reported as failed. Any other
            // exception fails the goal, and failGoal is a no-op once the goal has already ended.
            if (e is CancellationException) throw e
            failGoal(this, uiText(R.string.connection_unavailable), goal.id)
        }
    }

    fun publishStatus(goalId: Long, update: StatusUpdate, summary: UiMessage?) {
        // Updates from a goal that is no longer found are dropped. The given summary replaces the
        // one in the update.
        if (goals.find(goalId) != null) status.value = update.copy(summary = summary)
    }

    fun lastErrorInfo(): ErrorInfo? = engineError?.let { ErrorInfo("engine", it) }

    /**
     * The preference value, or the engine library path, is split on single spaces with empty
     * pieces dropped. For example, "a  b" gives ["a", "b"].
     */
    internal fun engineCommand(): List<String> =
        (getSharedPreferences("settings", MODE_PRIVATE).getString("engine_command", null)
            ?: "${applicationInfo.nativeLibraryDir}/libengine.so").split(' ').filter { it.isNotEmpty() }

    /** Publishes [update] and ends the goal: its attempts stop and the engine is shut down. */
    internal fun endGoal(goalId: Long, update: StatusUpdate) {
        // The lookup, the final status and the clearing happen under one lock, so only the first
        // end of a goal acts. A second stopGoal for the same id returns here.
        synchronized(goals) {
            if (goals.find(goalId) == null) return
            publishStatus(goalId, update, null)
            goals.current = null
        }
        loop?.cancel()
        // The handle is swapped to null under the lock so that only one caller shuts it down.
        synchronized(goals) { engine.also { engine = null } }?.let { shutdown(it) }
    }

    /** Makes [handle] the engine of the goal, which must still be current; the previous engine is shut down. */
    internal fun register(goalId: Long, handle: ProcessHandle) {
        synchronized(goals) {
            // If the goal has ended, ensureActive throws CancellationException and the current
            // engine is left untouched. Otherwise the old handle is swapped out and shut down
            // after the lock is released.
            ensureActive(this, goalId)
            engine.also { engine = handle }
        }?.let { shutdown(it) }
    }

    private fun shutdown(handle: ProcessHandle) {
        // The shutdown runs on its own Job, not on scope, so onDestroy's scope.cancel does not
        // stop it. The service stops itself when a shutdown finishes while no goal is current.
        val context = Job()
        CoroutineScope(Dispatchers.IO + context).launch {
            ProcessShutdownJob(handle, ResultCallback { if (goals.current == null) stopSelf() }, context).run()
        }
    }

    companion object {
        const val ACTION_CONNECT = "connect"
        const val ACTION_DISCONNECT = "disconnect"
        const val EXTRA_SERVER_ID = "server_id"
        const val CONFIG_PATH = "/v1/beta/vpn/config"
        const val ADMISSION_PATH = "/v1/beta/vpn/admission"
        const val POLL_MS = 20L
        const val RETRY_DELAY_MS = 500L

        /** The status the service last published, null before the first goal. */
        @JvmField
        val status = MutableStateFlow<StatusUpdate?>(null)

        fun ensureActive(service: MediaVpnService, goalId: Long) {
            if (service.goals.find(goalId) == null) throw CancellationException("Stopped VPN goal")
        }

        fun cancelProbes(service: MediaVpnService) {
            service.probes.job?.cancel()
        }

        internal fun accounts(service: MediaVpnService): AuthRepository = AuthRepository.getInstance(service)

        fun routeStats(service: MediaVpnService) = service.stats

        fun probes(service: MediaVpnService) = service.probes

        fun sessions(service: MediaVpnService) = service.sessions

        fun onConnected(service: MediaVpnService) {
            service.engineError = null
        }

        /** Hands the tunnel to the engine, which then carries the traffic over it. */
        fun attachTunnel(service: MediaVpnService, tunnel: ProcessHandle) {
            // Writes "attach\n" to the engine's standard input and flushes it so the engine sees
            // the line at once.
            tunnel.process.outputStream.apply {
                write("attach\n".toByteArray())
                flush()
            }
        }

        /** Suspends until the engine ends, and gives its exit reason ("engine" when it ended without one). */
        suspend fun awaitTunnelExit(service: MediaVpnService, tunnel: ProcessHandle, tracker: AttemptTracker): String {
            while (true) {
                val line = tunnel.pollReply()
                // Lines starting "exit " end the wait, giving the rest of the line. For example,
                // "exit timeout" gives "timeout". Other lines are skipped and polling continues
                // without a delay.
                if (line?.startsWith("exit ") == true) return line.removePrefix("exit ")
                // Only when nothing is left to read and the process is dead is its exit code
                // checked. Exit 3 sets engineError to "exit code 3", and exit 0 clears it to null.
                if (line == null && !tunnel.process.isAlive) {
                    service.engineError = tunnel.process.exitValue().takeIf { it != 0 }?.let { "exit code $it" }
                    return "engine"
                }
                if (line == null) delay(POLL_MS)
            }
        }

        fun engineError(service: MediaVpnService): String? = service.engineError

        /** Whether the app holds the VPN permission. */
        fun checkAccess(service: MediaVpnService): Boolean = VpnService.prepare(service) == null

        fun failGoal(service: MediaVpnService, message: UiMessage, goalId: Long) {
            service.endGoal(goalId, StatusUpdate(ConnectionPhase.FAILED, message = message))
        }

        fun stopGoal(service: MediaVpnService, goalId: Long) {
            service.endGoal(goalId, StatusUpdate(ConnectionPhase.DISCONNECTED))
        }
    }
}
