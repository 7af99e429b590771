package unnamed;

import android.os.Bundle;

/** The owner whose saved state becomes a bundle. */
public final class BundleSource {
    public final Owner owner;

    public BundleSource(Owner owner) {
        this.owner = owner;
    }

    /** Writes its state into a bundle. */
    public interface Owner {
        void save(Bundle bundle);
    }
}
