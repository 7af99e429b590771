package unnamed;

/** A modifier node: linked to its neighbours in its chain, with the kind bits of itself and of the chain. */
public class LayoutNode implements Node {
    public LayoutNode node = this;
    public boolean attached;
    public LayoutNode parent;
    public LayoutNode child;
    public int kindSet;
    public int aggregateKindSet;
    public NodeChain chain;
}
