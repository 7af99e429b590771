/*
 * Two one-way flags, started and completed, that are never cleared; complete() does not check
 * whether start() ran first.
 */
package unnamed;

/** A session that starts and later completes. */
public final class Session {
    private boolean started;
    private boolean completed;

    public void start() {
        started = true;
    }

    public void complete() {
        completed = true;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isCompleted() {
        return completed;
    }
}
