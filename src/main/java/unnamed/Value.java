package unnamed;

/** A wrapper holding a fixed value. */
public final class Value implements Wrapper {
    public final Object value;

    public Value(Object value) {
        this.value = value;
    }
}
