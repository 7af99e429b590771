/*
 * Tests the MultiValueMapWrapper helpers on a MultiValueMap whose entries hold either one value or
 * an ObjectList of several. removeLast pops the list's last item, leaves the lone survivor as a
 * plain value, then drops the key and gives null once the map is empty. flatten gives every stored
 * value, counting the null key and leaving out the removed key's value.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MultiValueMapWrapperTest {
    private fun objects(vararg items: Any) = ObjectList().apply { items.forEach { add(it) } }

    @Test
    fun removeLastCollapsesListThenRemovesKey() {
        val map = MultiValueMap()
        map.put(null, objects("a", "b"))
        assertEquals("b", MultiValueMapWrapper.removeLast(map))
        assertEquals("a", map.get(null))
        assertEquals("a", MultiValueMapWrapper.removeLast(map))
        assertNull(MultiValueMapWrapper.removeLast(map))
    }

    @Test
    fun flattenReturnsEveryValueAcrossGrowth() {
        val map = MultiValueMap()
        val expected = mutableListOf<Any>("n")
        for (k in 0 until 40) {
            val values = if (k % 3 == 0) listOf("x$k", "y$k") else listOf("v$k")
            map.put(k, if (values.size == 1) values[0] else objects(*values.toTypedArray()))
            expected.addAll(values)
        }
        map.put(null, "n")
        map.remove(1)
        expected.remove("v1")
        val flat = MultiValueMapWrapper.flatten(map)
        // Both sides are sorted by their string form because flatten's order is not what is
        // checked.
        assertEquals(expected.sortedBy { "$it" }, List(flat.size) { flat.get(it) }.sortedBy { "$it" })
        assertEquals(0, MultiValueMapWrapper.flatten(MultiValueMap()).size)
    }
}
