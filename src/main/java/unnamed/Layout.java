package unnamed;

import java.util.HashMap;
import java.util.Map;

/** A layout node: values stored by key, its measure and the cached snapshot of it. */
public final class Layout {
    public final Map<Object, Object> values = new HashMap<>();
    public Measure measure;
    public Snapshot cache;
}
