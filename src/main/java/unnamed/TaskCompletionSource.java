/*
 * Completes a shared task state once, with either a result or an exception. Each setter marks
 * completion and stores the outcome under the state's lock, then flushes the listeners outside the
 * lock. setError and setResult call checkNotComplete first, while trySetException returns quietly
 * if the state is already complete.
 */
package unnamed;

public final class TaskCompletionSource {
    public final TaskState source;

    public TaskCompletionSource() {
        // The lock and notifier are created before the state is stored, since every setter depends
        // on both.
        final TaskState source = new TaskState();
        source.lock = new Object();
        source.listeners = new Notifier();
        this.source = source;
    }

    public final void setError(final TaskException ex) {
        final TaskState source = this.source;
        source.getClass();
        synchronized (source.lock) {
            // Must run before complete is set; a second completion through this method is left to
            // checkNotComplete to reject.
            source.checkNotComplete();
            source.complete = true;
            source.exception = ex;
        }
        ((Notifier) source.listeners).flush(source);
    }

    public final void setResult(final Object d) {
        final TaskState source = this.source;
        synchronized (source.lock) {
            source.checkNotComplete();
            source.complete = true;
            source.result = d;
        }
        ((Notifier) source.listeners).flush(source);
    }

    public final void trySetException(final Exception e) {
        final TaskState source = this.source;
        source.getClass();
        // A null exception is rejected before the lock is taken, so the state is never completed
        // with a null cause.
        Preconditions.checkNotNull(e, "Exception must not be null");
        synchronized (source.lock) {
            // Returns quietly when already complete, so only the first completion counts and
            // listeners are not flushed again.
            if (source.complete) {
                return;
            }
            source.complete = true;
            source.exception = e;
        }
        ((Notifier) source.listeners).flush(source);
    }
}
