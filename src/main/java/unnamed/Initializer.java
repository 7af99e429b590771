package unnamed;

/** Computes a deferred's result from its initialized value. */
public interface Initializer {
    Object compute(Deferred deferred, Object value);
}
