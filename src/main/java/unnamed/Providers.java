/*
 * DEFAULT provides no key: contains is always false and get returns null for every key.
 */
package unnamed;

/** Shared providers. */
public final class Providers {
    public static final ModifierLocalProvider DEFAULT = new ModifierLocalProvider() {
        @Override
        public boolean contains(ModifierLocalKey key) {
            return false;
        }

        @Override
        public Object get(ModifierLocalKey key) {
            return null;
        }
    };

    private Providers() {
    }
}
