package unnamed;

/** A menu item identified by a key. */
public class ActionItem {
    public final Object key;

    public ActionItem(Object key) {
        this.key = key;
    }
}
