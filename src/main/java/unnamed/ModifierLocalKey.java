package unnamed;

import kotlin.jvm.functions.Function0;

/** Key of a modifier-local value; the factory gives its value when no ancestor provides one. */
public final class ModifierLocalKey {
    public final Function0<?> defaultFactory;

    public ModifierLocalKey(Function0<?> defaultFactory) {
        this.defaultFactory = defaultFactory;
    }
}
