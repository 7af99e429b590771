// Stand-in for the app store's billing service, which can't be had here: it answers unpaid, always.
package unnamed

class BillingStore {
    fun purchases(): List<String> = emptyList()
}
