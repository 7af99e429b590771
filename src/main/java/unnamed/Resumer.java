package unnamed;

/** Resumes a suspended waiter with a value. */
public interface Resumer {
    void resume(Object value);
}
