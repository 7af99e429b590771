/*
 * Follows one tracked pointer through a stream of events read from an EventScope. Each pass reads
 * the Main pass and then the Final pass, and any of several checks sets done. While the pass
 * continues, the tracked change is kept in stateHolder and the change published in resultRef is
 * updated. An event of type 2 also sets status.flag.
 */
package unnamed

class ServerSelector(
    val status: RefreshStatus,
    val stateHolder: ConfigHolder<PointerChange>,
    val resultRef: ConfigHolder<PointerChange?>,
) {

    // Follows pointer events until every change is up, one is consumed or out of bounds, or the pointer leaves.
    suspend fun run(scope: EventScope) {
        val selectedRef = this.stateHolder
        var done = false
        while (!done) {
            val selection = scope.load(MainActivityHelper.Main)
            val slots = selection.items
            var idx = 0
            // Counts the leading changes that pass isLocal. idx reaches slots.size only when every
            // change passes, or when the list is empty, and then the loop ends after this pass.
            while (idx < slots.size) {
                if (!PointerChanges.isLocal(slots[idx])) break
                idx++
            }
            if (idx >= slots.size) {
                done = true
            }
            val items = selection.items
            var i = 0
            while (true) {
                if (i >= items.size) break
                val change = items[i]
                // A change that is consumed, or that matches the node config at the current
                // elapsed time, stops the scan and ends the loop.
                if (!change.isConsumed() && !PointerChanges.matches(change, scope.node.config, scope.elapsed())) {
                    i++
                } else {
                    done = true
                    break
                }
            }
            if (selection.type == 2) {
                status.flag = true
                done = true
            }
            // The Final pass is read after the Main checks, so a change consumed only in the Final
            // pass still ends the loop.
            val final = scope.load(MainActivityHelper.Final)
            var j = 0
            while (true) {
                if (j >= final.items.size) break
                if (!final.items[j].isConsumed()) {
                    j++
                } else {
                    done = true
                    break
                }
            }
            // If the event involves the tracked id, tracking moves to the first pressed change. If
            // nothing is pressed, continue exits the loop without updating resultRef.
            if (EventChecks.involves(selection, selectedRef.value.id)) {
                val pressed = items.firstOrNull { it.pressed }
                if (pressed == null) {
                    done = true
                    continue
                }
                selectedRef.value = pressed
                this.resultRef.value = pressed
            } else {
                // resultRef becomes null when the tracked id is absent from this event.
                this.resultRef.value = items.firstOrNull { PointerIds.equal(it.id, selectedRef.value.id) }
            }
        }
    }
}
