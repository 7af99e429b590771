/*
 * Robolectric tests of FrameDispatcher, which drains an owner's pending runnables and frame
 * callbacks, either as a choreographer frame or as a handler-posted runnable.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameDispatcherTest {
    private val owner = Owner(Handler(Looper.getMainLooper()), Choreographer.getInstance())
    private val dispatcher = FrameDispatcher(owner)
    /**
     * JUnit builds a new instance per test, so owner and log start empty each time.
     */
    private val log = mutableListOf<String>()

    @Test
    fun frameRunsQueuedCallbacksOnceAndDefersNewOnes() {
        owner.pending += Runnable { log += "task" }
        owner.callbacks += Choreographer.FrameCallback {
            log += "first"
            // This callback is added during the frame, so it waits for the next one.
            owner.callbacks += Choreographer.FrameCallback { log += "second" }
            owner.frameScheduled = true
        }
        owner.frameScheduled = true
        owner.handler.post(dispatcher)
        dispatcher.doFrame(1)
        assertEquals(listOf("task", "first"), log)
        // Running the frame also removes the dispatcher's queued handler post.
        assertFalse(owner.handler.hasCallbacks(dispatcher))
        dispatcher.doFrame(2)
        // Frame 3 adds nothing, because each callback runs once.
        dispatcher.doFrame(3)
        assertEquals(listOf("task", "first", "second"), log)
    }

    @Test
    fun handlerPathRunsPendingWorkAndUnschedulesOnlyAnEmptyFrame() {
        owner.pending += Runnable { log += "task" }
        owner.callbacks += Choreographer.FrameCallback { log += "frame" }
        owner.frameScheduled = true
        dispatcher.run()
        // The handler path runs pending tasks but leaves frame callbacks in place, so the frame
        // stays scheduled.
        assertEquals(listOf("task"), log)
        assertTrue(owner.frameScheduled)
        owner.callbacks.clear()
        dispatcher.run()
        assertFalse(owner.frameScheduled)
    }
}
