package unnamed;

/** Array copying helpers. */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static void copyInto(int destinationOffset, int startIndex, int endIndex, Object[] source, Object[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }
}
