/*
 * Static helpers: a node-to-chain cast, a stack-style pop from a MutableList, and linear
 * interpolation.
 */
package unnamed;

/** Node-tree and arithmetic helpers. */
public final class UiUtils {
    private UiUtils() {
    }

    public static NodeChain nodeChainOf(Node node) {
        return ((LayoutNode) node).chain;
    }

    public static LayoutNode popLast(MutableList list) {
        if (list == null || list.size == 0) {
            return null;
        }
        LayoutNode last = list.content[--list.size];
        // Nulls the vacated slot so the array no longer refers to the removed node.
        list.content[list.size] = null;
        return last;
    }

    public static float lerp(float start, float stop, float fraction) {
        // For example, lerp(2, 6, 0.5) gives 4.
        return start + (stop - start) * fraction;
    }
}
