package unnamed;

/** Something to close. */
public interface Resource {
    void close();
}
