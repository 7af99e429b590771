/*
 * Drives ServerSelector.run through a scripted EventScope: Main-pass loads take the next queued
 * PointerEvent, and other passes reread the current one. The tests then check which PointerChange
 * ends up in stateHolder and resultRef. The selector is expected to follow the first pressed
 * pointer, move to another pressed one when it lifts, and stop when all are up. A consumed or
 * out-of-bounds change ends tracking with that change as the result, and an event of type 2 sets
 * the status flag with no result.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerSelectorTest {
    private class Scope(events: List<PointerEvent>) : EventScope {
        val queue = ArrayDeque(events)
        var current = queue.first()
        override val node = EventNode(Bounds(100f, 100f))
        override fun elapsed() = 10f
        override suspend fun load(pass: MainActivityHelper) =
            if (pass == MainActivityHelper.Main) queue.removeFirst().also { current = it } else current
    }

    /** Runs until tracking ends and checks exactly one spare event was left unread. */
    private fun select(vararg changes: List<PointerChange>, type: Int = 0): ServerSelector {
        val down = PointerChange(1, true)
        val selector = ServerSelector(RefreshStatus(0), ConfigHolder(down), ConfigHolder(down))
        val scope = Scope(changes.map { PointerEvent(it, type) } + PointerEvent(emptyList()))
        runBlocking { selector.run(scope) }
        assertEquals(1, scope.queue.size)
        return selector
    }

    @Test
    fun followsFirstPressedPointerUntilAllUp() {
        val second = PointerChange(2, true)
        val selector = select(listOf(PointerChange(1, true, 5f, 5f)), listOf(PointerChange(1, false), second), listOf(PointerChange(2, false)))
        assertSame(second, selector.stateHolder.value)
        assertSame(second, selector.resultRef.value)
    }

    @Test
    fun consumedOutOfBoundsOrLeavingEndsTracking() {
        for (change in listOf(PointerChange(1, true, consumed = true), PointerChange(1, true, 111f, 0f))) {
            // x 111 lies outside the node's 100 by 100 bounds.
            assertSame(change, select(listOf(change)).resultRef.value)
        }
        val selector = select(listOf(PointerChange(2, true)), type = 2)
        assertTrue(selector.status.flag)
        assertNull(selector.resultRef.value)
    }
}
