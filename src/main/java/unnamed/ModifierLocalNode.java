/*
 * Lets a node read a modifier-local value by searching its ancestors. The read walks up from the
 * node's parent within its own chain, then moves to each enclosing chain and walks up from that
 * chain's tail, looking only at nodes whose kind set has the 0x20 bit. The first matching
 * ModifierLocalNode whose provider contains the key supplies the value. Delegating nodes are
 * expanded into their flagged delegates with an explicit stack. If nothing matches, the key's
 * default factory is invoked.
 */
package unnamed;

public interface ModifierLocalNode extends Node, ModifierLocalConsumer {
    @Override
    default Object read(final ModifierLocalKey modifierLocalKey) {
        final LayoutNode layoutNode = (LayoutNode) this;
        // Reading is allowed only while attached, because the parent and chain links followed
        // below are only valid then.
        if (!layoutNode.node.attached) {
            throw new IllegalStateException("ModifierLocal accessed from an unattached node");
        }
        if (!layoutNode.node.attached) {
            throw new IllegalStateException("visitAncestors called on an unattached node");
        }
        LayoutNode current = layoutNode.node.parent;
        NodeChain chain = UiUtils.nodeChainOf(this);
        while (chain != null) {
            // 0x20 is the kind bit of nodes that provide modifier locals
            if ((chain.nodes.head.aggregateKindSet & 0x20) != 0) {
                // Walks the ancestors in the current chain; the aggregate check above lets a chain
                // with no flagged node be skipped as a whole.
                for (; current != null; current = current.parent) {
                    if ((current.kindSet & 0x20) != 0) {
                        LayoutNode candidate = current;
                        MutableList stack = null;
                        // Depth-first search over the candidate and its delegates; the candidate
                        // becomes null when its subtree is done, and the next pending node is then
                        // popped.
                        while (candidate != null) {
                            if (candidate instanceof ModifierLocalNode) {
                                final ModifierLocalNode modifierLocalNode = (ModifierLocalNode) candidate;
                                if (modifierLocalNode.getLocalProvider().contains(modifierLocalKey)) {
                                    return modifierLocalNode.getLocalProvider().get(modifierLocalKey);
                                }
                            }
                            else if ((candidate.kindSet & 0x20) != 0 && candidate instanceof DelegatingNode) {
                                LayoutNode delegate = ((DelegatingNode) candidate).delegate;
                                // Counts flagged delegates. The first becomes the next candidate
                                // directly; when a second appears, the held candidate and every
                                // later flagged delegate go on a stack allocated lazily with room
                                // for 16. Example: delegates A flagged, B not, C flagged: A
                                // becomes the candidate, then at C both A and C are pushed and the
                                // candidate is cleared.
                                int count = 0;
                                for (; delegate != null; delegate = delegate.child) {
                                    if ((delegate.kindSet & 0x20) != 0) {
                                        if (++count == 1) {
                                            candidate = delegate;
                                        }
                                        else {
                                            if (stack == null) {
                                                stack = new MutableList(new LayoutNode[16]);
                                            }
                                            if (candidate != null) {
                                                stack.add(candidate);
                                                candidate = null;
                                            }
                                            stack.add(delegate);
                                        }
                                    }
                                }
                                // With exactly one flagged delegate, loop again on it without
                                // touching the stack.
                                if (count == 1) {
                                    continue;
                                }
                            }
                            // When this yields null the inner loop ends and the walk moves on to
                            // the next ancestor.
                            candidate = UiUtils.popLast(stack);
                        }
                    }
                }
            }
            // Moves to the enclosing chain and restarts the ancestor walk from its tail node.
            chain = chain.parent();
            if (chain != null) {
                final NodeCoordinator nodes = chain.nodes;
                if (nodes != null) {
                    current = nodes.tail;
                    continue;
                }
            }
            current = null;
        }
        // No ancestor provided the key, so a default is produced by the key's factory on each such
        // read.
        return modifierLocalKey.defaultFactory.invoke();
    }

    /**
     * Nodes that do not override this use the shared default provider.
     */
    default ModifierLocalProvider getLocalProvider() {
        return Providers.DEFAULT;
    }
}
