package unnamed;

/** A request that a gate opens. */
public interface Request {
    Object open();
}
