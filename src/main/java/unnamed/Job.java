package unnamed;

/** A unit of work. */
public interface Job {
    void run();
}
