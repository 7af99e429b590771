package unnamed

/** Outcome flags of a run: [cancelled] by the refresh job, [flag] when pointer tracking was cut short. */
class RefreshStatus(val kind: Int) {
    @JvmField
    var cancelled = false

    @JvmField
    var flag = false
}
