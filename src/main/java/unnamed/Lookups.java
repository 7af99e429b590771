/*
 * Keeps a static, concurrent map from content to Handle; resolve() returns the handle registered
 * for that content, or null.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Handles registered by content. */
public final class Lookups {
    public static final Map<Object, Handle> handles = new ConcurrentHashMap<>();

    private Lookups() {
    }

    public static Object resolve(Object content) {
        return handles.get(content);
    }
}
