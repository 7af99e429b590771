/*
 * Holds the Handler and Choreographer, the frame-callback lists and a queue of pending runnables,
 * all sharing one lock. dispatchPending drains that queue on the calling thread.
 */
package unnamed;

import android.os.Handler;
import android.view.Choreographer;

import java.util.ArrayDeque;
import java.util.ArrayList;

/** Work waiting for the next frame or for the handler, guarded by lock. */
public final class Owner {
    public final Handler handler;
    public final Choreographer choreographer;
    public final Object lock = new Object();
    public boolean frameScheduled;
    public ArrayList<Choreographer.FrameCallback> callbacks = new ArrayList<>();
    public ArrayList<Choreographer.FrameCallback> spareCallbacks = new ArrayList<>();
    public final ArrayDeque<Runnable> pending = new ArrayDeque<>();

    public Owner(Handler handler, Choreographer choreographer) {
        this.handler = handler;
        this.choreographer = choreographer;
    }

    public static void dispatchPending(Owner owner) {
        while (true) {
            Runnable task;
            // Each task is taken under the lock but run outside it. A task may therefore queue
            // more work, which this same loop runs before returning.
            synchronized (owner.lock) {
                task = owner.pending.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }
}
