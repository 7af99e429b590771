package unnamed;

/** Keys of values stored on a layout. */
public final class Keys {
    public static final Object MEASURE = new Object();

    private Keys() {
    }
}
