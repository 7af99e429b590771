package unnamed;

/** A task's result. */
public interface Result {
}
