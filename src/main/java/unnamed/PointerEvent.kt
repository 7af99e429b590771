package unnamed

/** Passes a pointer event goes through. */
enum class MainActivityHelper { Main, Final }

/** One pointer event: its changes ([items]) and its [type]; type 2 ends tracking. */
class PointerEvent(val items: List<PointerChange>, val type: Int = 0)

/** The state of one pointer within an event. */
class PointerChange(
    val id: Long,
    val pressed: Boolean,
    val x: Float = 0f,
    val y: Float = 0f,
    private val consumed: Boolean = false,
) {
    fun isConsumed() = consumed
}
