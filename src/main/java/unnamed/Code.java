package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

/** Lookups by key on a layout, and order-id normalization. */
public final class Code {
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    private Code() {
    }

    public static Object find(Object owner, Object key) {
        return ((Layout) owner).values.get(key);
    }

    /** Returns the trimmed, lower-case UUID order id, or null when the id is not a UUID. */
    public static String normalize(String id) {
        String trimmed = id.trim();
        return UUID.matcher(trimmed).matches() ? trimmed.toLowerCase(Locale.ROOT) : null;
    }
}
