package unnamed;

/** The first and last node of a chain. */
public final class NodeCoordinator {
    public final LayoutNode head;
    public final LayoutNode tail;

    public NodeCoordinator(LayoutNode head, LayoutNode tail) {
        this.head = head;
        this.tail = tail;
    }
}
