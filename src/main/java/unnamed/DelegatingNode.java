package unnamed;

/** A node whose work is done by its delegates, linked through child. */
public class DelegatingNode extends LayoutNode {
    public LayoutNode delegate;
}
