package unnamed;

/** Runs once the activity's context is available. */
public interface Callback {
    void onAvailable(ContextEvent event);
}
