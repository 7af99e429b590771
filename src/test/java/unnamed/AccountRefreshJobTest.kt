/*
 * Coroutine tests of AccountRefreshJob over one shared store fixture. They cover a full run, runs
 * narrowed by id or by an allowed set, a newer run taking over a tracker, and the cancellation of
 * an availability run. Each test reads the tracker's per-item states and its progress record.
 */
package unnamed

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRefreshJobTest {
    /**
     * Fixture: gone has no config and off is disabled, and x and limited are also left out, so a
     * full run checks only a and b.
     */
    private val store = AccountStore().apply {
        items += listOf("a", "b", "gone", "limited", "x").map { Account(it) } + Account("off", false)
        blocked += listOf("a", "b", "off", "limited", "x").map { AccountConfig(it) }
        limits += AccountLimit("limited", 0L, Long.MAX_VALUE)
        limits += AccountLimit("a", Long.MAX_VALUE - 1, Long.MAX_VALUE)
    }

    private fun job(tracker: AccountStateTracker, id: String? = null, allowed: Set<String>? = null, availability: Boolean = false) =
        AccountRefreshJob(AppDependencies(Clock("", null)), store, tracker, "x", id, allowed, availability)

    /**
     * Runs one job on a fresh tracker and returns the ids it recorded states for.
     */
    private suspend fun refreshed(id: String?, allowed: Set<String>?) =
        AccountStateTracker().also { job(it, id, allowed).run() }.states.value.keys

    @Test
    fun refreshChecksEligibleItemsAndFinishesProgress() = runBlocking {
        val tracker = AccountStateTracker()
        job(tracker).run()
        assertEquals(setOf("a", "b"), tracker.states.value.keys)
        val progress = tracker.progress.value
        // Both eligible items are counted and checked, and the run is not cancelled.
        assertEquals(listOf(2, 2, false), listOf(progress.total, progress.checked, progress.cancelled))
        assertTrue(progress.finishedAt != null)
        assertEquals(setOf("a"), refreshed("a", null))
        // off is allowed but still disabled, so only b is checked.
        assertEquals(setOf("b"), refreshed(null, setOf("b", "off")))
    }

    @Test
    fun newerRunTakesOverAndEndingAvailabilityRunDropsUncheckedItems() = runBlocking {
        val tracker = AccountStateTracker()
        val first = launch { job(tracker).run() }
        // runBlocking uses one thread, so this yield lets the first job start before the second is
        // launched over it.
        yield()
        val second = launch { job(tracker, availability = true).run() }
        first.join()
        // The tracker now holds the second launch's Job, and the first run ended cancelled yet
        // finished, with 2 items checked.
        assertSame(second, tracker.activeJob)
        val progress = tracker.progress.value
        assertTrue(progress.finishedAt != null && progress.cancelled && progress.checked == 2)
        second.join()
        assertNull(tracker.activeJob)

        store.blocked += AccountConfig("late", Long.MAX_VALUE)
        store.items += Account("late")
        val checking = AccountStateTracker()
        val run = launch { job(checking, availability = true).run() }
        yield()
        // Two yields let the run record a while leaving b in CHECKING.
        yield()
        assertEquals(setOf("a", "b"), checking.states.value.keys)
        assertEquals(AvailabilityState.CHECKING, checking.states.value.getValue("b").availability)
        run.cancel()
        run.join()
        // Cancelling drops the unfinished b, keeps a and resets the total to 0.
        assertEquals(setOf("a"), checking.states.value.keys)
        assertEquals(0, checking.progress.value.total)
    }
}
