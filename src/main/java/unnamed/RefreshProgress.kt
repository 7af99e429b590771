package unnamed

/** Progress of a refresh: [checked] of [total] items; [finishedAt] (elapsed realtime) once ended, [cancelled] if cut short. */
class RefreshProgress(
    val total: Int,
    val checked: Int = 0,
    val finishedAt: Long? = null,
    val cancelled: Boolean = false,
) {
    fun advanced() = RefreshProgress(total, checked + 1)

    fun finished(at: Long, cancelled: Boolean) = RefreshProgress(total, checked, at, cancelled)
}
