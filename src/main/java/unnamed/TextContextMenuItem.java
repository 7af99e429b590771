/*
 * Context menu item that carries a key, a text classification and an index, with a string form
 * listing all three.
 */
package unnamed;

import android.view.textclassifier.TextClassification;

public final class TextContextMenuItem extends ActionItem {
    public final TextClassification classification;
    public final int index;

    public TextContextMenuItem(Object key, TextClassification classification, int index) {
        super(key);
        this.classification = classification;
        this.index = index;
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("TextContextMenuRemoteActionItem(key=");
        sb.append(super.key);
        sb.append(", textClassification=");
        sb.append(this.classification);
        sb.append(", index=");
        sb.append(this.index);
        sb.append(')');
        return sb.toString();
    }
}
