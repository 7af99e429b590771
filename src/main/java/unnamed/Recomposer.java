package unnamed;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Recomposer state, its close cause and the frame waiter pending on it. */
public final class Recomposer {
    public final Object lock = new Object();
    public final MutableStateFlow<State> state = StateFlowKt.MutableStateFlow(State.Inactive);
    public Throwable closeCause;
    public Waiter frameWaiter;

    /** Takes the pending frame waiter, or null. */
    public Waiter awaitFrame() {
        Waiter waiter = frameWaiter;
        frameWaiter = null;
        return waiter;
    }
}
