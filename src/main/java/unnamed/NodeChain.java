package unnamed;

/** A chain of modifier nodes within a tree of chains. */
public final class NodeChain {
    private final NodeChain parent;
    public final NodeCoordinator nodes;

    public NodeChain(NodeChain parent, NodeCoordinator nodes) {
        this.parent = parent;
        this.nodes = nodes;
    }

    public NodeChain parent() {
        return parent;
    }
}
