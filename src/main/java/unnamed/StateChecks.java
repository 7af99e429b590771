package unnamed;

/** State failures. */
public final class StateChecks {
    private StateChecks() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void failPrecondition(String message) {
        throw new IllegalStateException(message);
    }
}
