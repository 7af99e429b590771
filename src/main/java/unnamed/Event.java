package unnamed;

/** An event that can be dispatched. */
public interface Event {
    void dispatch();
}
