package unnamed;

import java.util.NoSuchElementException;

/** Throws the failure of a search that found no element. */
public final class Failures {
    private Failures() {
    }

    public static void noElement(String message) {
        throw new NoSuchElementException(message);
    }
}
