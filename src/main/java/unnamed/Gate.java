/*
 * Calls open() on the given request and returns whatever it produces.
 */
package unnamed;

/** Opens requests. */
public final class Gate {
    private Gate() {
    }

    public static Object open(Request request) {
        return request.open();
    }
}
