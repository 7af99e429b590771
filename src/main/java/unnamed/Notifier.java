/*
 * Queues listeners and, on flush, hands each one the given state once, then drops it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Tells each added listener once, on the next flush. */
public final class Notifier {
    private final List<Consumer<TaskState>> queue = new ArrayList<>();

    public synchronized void add(Consumer<TaskState> listener) {
        queue.add(listener);
    }

    public void flush(TaskState state) {
        List<Consumer<TaskState>> listeners;
        // The queue is copied and cleared under the lock, and listeners run outside it, so a
        // listener added during a flush waits for the next flush.
        synchronized (this) {
            listeners = new ArrayList<>(queue);
            queue.clear();
        }
        for (Consumer<TaskState> listener : listeners) {
            listener.accept(state);
        }
    }
}
