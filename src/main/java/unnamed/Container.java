/*
 * Wraps one object, which is set at construction and returned unchanged by content().
 */
package unnamed;

/** Holds content to resolve. */
public final class Container {
    private final Object content;

    public Container(Object content) {
        this.content = content;
    }

    public Object content() {
        return content;
    }
}
