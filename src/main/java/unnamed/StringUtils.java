package unnamed;

/** String building helpers. */
public final class StringUtils {
    private StringUtils() {
    }

    public static String finish(StringBuilder sb, int value, char end) {
        return sb.append(value).append(end).toString();
    }
}
