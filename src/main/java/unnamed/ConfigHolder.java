package unnamed;

/** A mutable box: a value, and the engine process when one was started. */
public final class ConfigHolder<T> {
    public T value;
    public Object process;

    public ConfigHolder(T value) {
        this.value = value;
    }
}
