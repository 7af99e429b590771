package unnamed

/** Where pointer events arrive: the receiving [node] and its touch padding. */
interface EventScope {
    val node: EventNode

    /** Extra distance around the node's bounds that still counts as inside. */
    fun elapsed(): Float

    suspend fun load(pass: MainActivityHelper): PointerEvent
}

/** The node receiving pointer events, with its bounds as [config]. */
class EventNode(val config: Bounds)

class Bounds(val width: Float, val height: Float)
