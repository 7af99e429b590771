/*
 * Shuts down a child process and reports whether it was destroyed. The pipe descriptor is closed
 * first, then the process gets up to one second to leave a reply before it is destroyed and its
 * streams are closed. The fdClosed flag, switched under process.lock, lets the descriptor be
 * closed at most once, here or by other code sharing the handle. Any exception reports false, and
 * the given context is cancelled in every case.
 */
package unnamed

import android.os.SystemClock
import android.system.Os
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

internal class ProcessShutdownJob(
    private val process: ProcessHandle,
    private val callback: ResultCallback,
    private val context: CoroutineContext,
) {
    suspend fun run() {
        try {
            synchronized(process.lock) {
                // Only the first caller to flip the flag closes the descriptor, and close errors
                // are ignored.
                if (process.fdClosed.compareAndSet(false, true)) {
                    try { Os.close(process.pipeFd) } catch (ignored: Throwable) {}
                }
            }

            // Give the process up to one second to deliver its reply.
            val deadline = SystemClock.elapsedRealtime() + 1000L
            // Polls every 5 ms and stops on a reply, process exit, a failed poll, or after 1000 ms.
            while (process.reply == null && process.process.isAlive && SystemClock.elapsedRealtime() < deadline) {
                // A throwing poll ends the wait with reply still null.
                process.reply = try { process.pollReply() } catch (e: Exception) { break }
                if (process.reply == null) {
                    delay(5L)
                }
            }

            // The process is destroyed even when a reply arrived.
            val destroyed = tryRun { process.process.destroy() }

            // The streams are closed only when the process was destroyed.
            if (destroyed) {
                synchronized(process.lock) {
                    if (process.fdClosed.compareAndSet(false, true)) {
                        try { Os.close(process.pipeFd) } catch (ignored: Throwable) {}
                    }
                }
                try { process.process.outputStream.close() } catch (ignored: Throwable) {}
                try { process.process.inputStream.close() } catch (ignored: Throwable) {}
                try { process.process.errorStream.close() } catch (ignored: Throwable) {}
            }

            // exitResult always matches the value passed to the callback.
            process.exitResult = destroyed
            callback.onResult(destroyed)
        } catch (e: Exception) {
            process.exitResult = false
            callback.onResult(false)
        } finally {
            context.cancel()
        }
    }
}
