package unnamed

object PointerChanges {
    /** True when the pointer is up. */
    fun isLocal(change: PointerChange) = !change.pressed

    /** True when the change lies outside [bounds] grown by [padding]. */
    fun matches(change: PointerChange, bounds: Bounds, padding: Float) =
        change.x < -padding || change.y < -padding ||
            change.x > bounds.width + padding || change.y > bounds.height + padding
}

object PointerIds {
    fun equal(a: Long, b: Long) = a == b
}

object EventChecks {
    /** True when the pointer [id] was lifted in [event]. */
    fun involves(event: PointerEvent, id: Long) = event.items.any { PointerIds.equal(it.id, id) && !it.pressed }
}
