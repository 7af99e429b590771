/*
 * Tests that read gives the value from the nearest earlier node, in the same chain or a parent
 * chain, whose provider holds the key. It also checks that read looks through a DelegatingNode's
 * delegate and otherwise falls back to the key's default. The chain helper marks each node
 * attached, makes each node after the first the child of the one before it, and ORs all kind sets
 * into the first node's aggregate.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class ModifierLocalNodeTest {
    private val key = ModifierLocalKey { "default" }

    private class Local(val value: Any?) : LayoutNode(), ModifierLocalNode {
        override fun getLocalProvider() = if (value == null) Providers.DEFAULT else object : ModifierLocalProvider {
            override fun contains(key: ModifierLocalKey) = true
            override fun get(key: ModifierLocalKey) = value
        }
    }

    private fun chain(parent: NodeChain?, vararg nodes: LayoutNode): NodeChain {
        val chain = NodeChain(parent, NodeCoordinator(nodes.first(), nodes.last()))
        nodes.forEachIndexed { i, n ->
            n.attached = true
            n.chain = chain
            n.kindSet = if (n is Local && n.value != null || n is DelegatingNode) 0x20 else 0
            if (i > 0) n.parent = nodes[i - 1]
        }
        nodes.first().aggregateKindSet = nodes.fold(0) { acc, n -> acc or n.kindSet }
        return chain
    }

    @Test
    fun readsNearestProvidingAncestorOrDefault() {
        val far = Local("far")
        val root = chain(null, Local(null), far)
        val near = Local("near")
        val own = Local("own")
        chain(root, near, own)
        assertEquals("near", own.read(key))
        assertEquals("far", near.read(key))
        // Only Local(null), whose provider is Providers.DEFAULT and whose kind set is 0, comes
        // before far, so the key's factory answers.
        assertEquals("default", far.read(key))

        val delegating = DelegatingNode()
        delegating.delegate = Local("delegated").apply { kindSet = 0x20 }
        val reader = Local(null)
        chain(null, delegating, reader)
        assertEquals("delegated", reader.read(key))
    }
}
