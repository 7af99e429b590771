package unnamed

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/** Account states and refresh progress shared by refresh runs; [activeJob] and [progressRequestId] are guarded by [lock]. */
class AccountStateTracker {
    val lock = Any()
    val requestCounter = AtomicLong()
    var activeJob: Job? = null
    var progressRequestId = -1L
    val progress = MutableStateFlow(RefreshProgress(0))
    val states = MutableStateFlow<Map<String, AccountState>>(emptyMap())

    fun availability(config: AccountConfig, store: AccountStore, now: Long): AvailabilityState =
        if (now < config.unavailableUntil) AvailabilityState.UNAVAILABLE else AvailabilityState.AVAILABLE

    fun markChecking(dependencies: AppDependencies, store: AccountStore, ids: Set<String>) {
        synchronized(lock) {
            states.value += ids.associateWith { AccountState(AvailabilityState.CHECKING) }
        }
    }

    /** Records the availability of [item] now, and counts it when [requestId]'s run owns the progress. */
    fun applyResult(store: AccountStore, dependencies: AppDependencies, item: Account, requestId: Long) {
        val config = store.blocked.first { it.id == item.id }
        val state = AccountState(availability(config, store, dependencies.clock.now()))
        synchronized(lock) {
            states.value += item.id to state
            if (progressRequestId == requestId) progress.value = progress.value.advanced()
        }
    }
}
