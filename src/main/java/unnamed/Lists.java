/*
 * Holds one shared ObjectList instance, created when the class loads.
 */
package unnamed;

/** Shared list constants. */
public final class Lists {
    public static final ObjectList EMPTY = new ObjectList();

    private Lists() {
    }
}
