package unnamed;

/** Fixed sources of values. */
public final class Sources {
    private Sources() {
    }

    /** A provider that always gives the value. */
    public static Provider of(Object value) {
        return () -> value;
    }
}
