/*
 * Providers are kept in registration order, and registering a key again replaces the earlier
 * provider. A restored bundle is held until save or consume.
 */
package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The activity's saved state, by key: providers write it on save, and each entry is consumed once after a restore. */
public final class Registry {
    private final Map<String, Supplier<Bundle>> providers = new LinkedHashMap<>();
    private Bundle restored;

    public void register(String key, Supplier<Bundle> provider) {
        providers.put(key, provider);
    }

    public void restore(Bundle saved) {
        restored = saved;
    }

    public Bundle consume(String key) {
        if (restored == null) {
            return null;
        }
        Bundle entry = restored.getBundle(key);
        // Removing the entry makes a second consume of the same key return null.
        restored.remove(key);
        return entry;
    }

    public void save(Bundle out) {
        // Unconsumed restored entries are carried over, then each provider's current bundle
        // overwrites its key, and the result is written under "registry".
        Bundle all = restored != null ? new Bundle(restored) : new Bundle();
        for (Map.Entry<String, Supplier<Bundle>> provider : providers.entrySet()) {
            all.putBundle(provider.getKey(), provider.getValue().get());
        }
        out.putBundle("registry", all);
    }
}
