/*
 * Serves as both the choreographer frame callback and a handler fallback for its owner. On a frame
 * it drains pending work, then swaps the callback list with a spare one under the owner's lock, so
 * new callbacks can be queued while the taken batch runs outside the lock. The runnable path only
 * drains pending work, and it cancels the frame request when nothing is queued.
 */
package unnamed;

import android.view.Choreographer;

import java.util.ArrayList;

public final class FrameDispatcher implements Choreographer.FrameCallback, Runnable {
    public final Owner owner;

    public FrameDispatcher(Owner owner) {
        this.owner = owner;
    }

    @Override
    public final void doFrame(long l) {
        // Removes the handler copy of this runnable so the fallback does not also run for this
        // frame.
        this.owner.handler.removeCallbacks(this);
        Owner.dispatchPending(this.owner);
        final Owner dispatcher = this.owner;
        int i;
        ArrayList callbacks;
        synchronized (dispatcher.lock) {
            if (!dispatcher.frameScheduled) {
                return;
            }
            i = 0;
            dispatcher.frameScheduled = false;
            callbacks = dispatcher.callbacks;
            // The lists are swapped rather than copied: callbacks added while the loop runs land
            // in the other list and wait for the next frame.
            dispatcher.callbacks = dispatcher.spareCallbacks;
            dispatcher.spareCallbacks = callbacks;
        }
        int size = callbacks.size();
        for (; i < size; i++) {
            ((Choreographer.FrameCallback) callbacks.get(i)).doFrame(l);
        }
        // Clearing leaves this list empty so it can serve as the spare on the next swap.
        callbacks.clear();
    }

    @Override
    public final void run() {
        Owner.dispatchPending(this.owner);
        final Owner dispatcher = this.owner;
        synchronized (dispatcher.lock) {
            if (dispatcher.callbacks.isEmpty()) {
                dispatcher.choreographer.removeFrameCallback(this);
                dispatcher.frameScheduled = false;
            }
        }
    }
}
