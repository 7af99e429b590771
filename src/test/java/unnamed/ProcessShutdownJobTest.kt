/*
 * Runs ProcessShutdownJob on a bash process that prints one line and then sleeps. It expects the
 * job to keep that line as the handle's reply, close the descriptor, end the process, call the
 * callback once with true and cancel the Job it was given.
 */
package unnamed

import java.io.FileDescriptor
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProcessShutdownJobTest {
    @Test
    fun takesTheReplyThenDestroysTheProcessAndReportsOnce() = runBlocking {
        val handle = ProcessHandle(ProcessBuilder("bash", "-c", "echo bye; sleep 30").start(), FileDescriptor())
        val results = mutableListOf<Boolean>()
        val context = Job()
        ProcessShutdownJob(handle, ResultCallback { results += it }, context).run()

        assertEquals("bye", handle.reply)
        assertTrue(handle.fdClosed.get() && handle.exitResult)
        assertEquals(listOf(true), results)
        assertTrue(context.isCancelled)
        // waitFor blocks until the process has exited, so isAlive is checked only after the end.
        handle.process.waitFor()
        assertFalse(handle.process.isAlive)
    }
}
