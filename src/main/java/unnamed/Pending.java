package unnamed;

/** A value available on request. */
public interface Pending {
    Object value();
}
