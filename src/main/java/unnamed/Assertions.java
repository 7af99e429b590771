package unnamed;

/** Requirement failures; an instance is a marker tagged by kind. */
public final class Assertions {
    public final int kind;

    public Assertions(int kind) {
        this.kind = kind;
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
