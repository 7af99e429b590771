package unnamed;

/** Values a node provides for modifier-local keys. */
public interface ModifierLocalProvider {
    boolean contains(ModifierLocalKey key);

    Object get(ModifierLocalKey key);
}
