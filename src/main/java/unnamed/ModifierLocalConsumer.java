package unnamed;

/** Reads modifier-local values. */
public interface ModifierLocalConsumer {
    Object read(ModifierLocalKey key);
}
