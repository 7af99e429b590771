package unnamed;

/** A value set later, and what to compute from it. */
public final class Deferred {
    public final Initializer initializer;
    public Object value;

    public Deferred(Initializer initializer) {
        this.initializer = initializer;
    }
}
