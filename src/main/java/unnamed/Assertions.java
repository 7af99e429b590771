package unnamed;

/** A marker tagged by kind. */
public final class Assertions {
    public final int kind;

    public Assertions(int kind) {
        this.kind = kind;
    }
}
