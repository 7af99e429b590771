/*
 * Appends nodes to a public array, growing it to twice its length plus one when full. An empty
 * array becomes length 1, and length 4 becomes 9.
 */
package unnamed;

import java.util.Arrays;

/** Growable stack of nodes. */
public final class MutableList {
    public LayoutNode[] content;
    public int size;

    public MutableList(LayoutNode[] content) {
        this.content = content;
    }

    public void add(LayoutNode node) {
        if (size == content.length) {
            content = Arrays.copyOf(content, size * 2 + 1);
        }
        content[size++] = node;
    }
}
