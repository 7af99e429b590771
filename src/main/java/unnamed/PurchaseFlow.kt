package unnamed

/** Brings the app store's purchases to the account; what the store reports as paid is synced. */
class PurchaseFlow(private val store: BillingStore) {
    fun sync(): List<String> = store.purchases()
}
