/*
 * Selects accounts to refresh from the store and checks each one through checkAll, passing every
 * result to the tracker tagged with this run's request id. The tracker's counter, active job,
 * progress, progress owner and per-account states are shared between runs and only changed under
 * tracker.lock. A run claims the tracker when it starts; on exit it clears only what it still
 * owns, so a newer run that has taken over is left alone. Runs with checkAvailability set do not
 * take over progress reporting.
 */
package unnamed

import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

internal class AccountRefreshJob(
    private val dependencies: AppDependencies,
    private val store: AccountStore,
    private val tracker: AccountStateTracker,
    private val excludedAccountId: String?,
    private val accountId: String?,
    private val allowedIds: Set<String>?,
    private val checkAvailability: Boolean,
) {
    suspend fun run() {
        val now = dependencies.clock.now()
        // Candidates must be enabled, present in blocked, and unrestricted at the single timestamp
        // now.
        val candidates = store.items.filter { item ->
            item.id != excludedAccountId && item.enabled &&
                store.blocked.any { it.id == item.id } &&
                restrictionFor(item, store.limitsAt(now), now) == null
        }
        // The availability test reads the clock again for each item rather than reusing now, and
        // an item missing from blocked is dropped here.
        val selected = candidates.filter { item ->
            (accountId == null || item.id == accountId) &&
                (allowedIds == null || allowedIds.contains(item.id)) &&
                (!checkAvailability || run {
                    val config = store.blocked.firstOrNull { it.id == item.id }
                    config != null &&
                        tracker.availability(config, store, dependencies.clock.now()) != AvailabilityState.UNAVAILABLE
                })
        }
        val selectedIds = selected.map { it.id }.toSet()
        // The run must be inside a coroutine whose context holds a Job, or this throws.
        val job = coroutineContext[Job]!!

        val requestId = synchronized(tracker.lock) {
            // Each run gets the next counter value, for example 5 when the counter stood at 4, and
            // later compares it against the counter to detect newer runs.
            val id = tracker.requestCounter.incrementAndGet()
            tracker.activeJob = job
            // Availability-checking runs keep the current progress owner, so they never reset or
            // finish another run's progress.
            tracker.progressRequestId = if (checkAvailability) tracker.progressRequestId else id
            if (!checkAvailability) {
                tracker.progress.value = RefreshProgress(selected.size)
            }
            id
        }

        val status = RefreshStatus(0)
        try {
            val onChecking: (() -> Unit)? = if (checkAvailability) {
                { tracker.markChecking(dependencies, store, selectedIds) }
            } else {
                null
            }
            // onChecking stays null for plain refreshes, so the tracker marks nothing as CHECKING.
            checkAll(selected, onChecking) { item -> tracker.applyResult(store, dependencies, item, requestId) }
        } catch (e: CancellationException) {
            status.cancelled = true
            throw e
        } finally {
            // Read before taking the lock so the finished flag also covers a coroutine cancelled
            // without a CancellationException reaching the catch.
            val active = coroutineContext.isActive
            synchronized(tracker.lock) {
                // Drop pending CHECKING entries only if this run still owns the tracker.
                if (tracker.activeJob == job) {
                    tracker.activeJob = null
                    tracker.states.value = tracker.states.value.filterValues {
                        it.availability != AvailabilityState.CHECKING
                    }
                }
                if (tracker.progressRequestId == requestId) {
                    // The run counts as cancelled if it threw CancellationException, lost its
                    // context, or was overtaken: requestId 5 with the counter now at 6 is finished
                    // as cancelled.
                    tracker.progress.value = tracker.progress.value.finished(
                        SystemClock.elapsedRealtime(),
                        status.cancelled || requestId != tracker.requestCounter.get() || !active,
                    )
                    // Minus one marks that no run owns progress any more.
                    tracker.progressRequestId = -1L
                }
            }
        }
    }
}
