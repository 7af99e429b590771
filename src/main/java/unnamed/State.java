package unnamed;

/** Recomposer states, ordered so that a shutdown compares lowest. */
public enum State {
    ShutDown, ShuttingDown, Inactive, Idle, PendingWork
}
