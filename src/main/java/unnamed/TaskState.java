package unnamed;

/** A task's completion state: a result or an exception, set once. */
public final class TaskState {
    public Object lock;
    public Notifier listeners;
    public boolean complete;
    public Object result;
    public Exception exception;

    public void checkNotComplete() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
