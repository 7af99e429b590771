package unnamed

/** What the account screen shows: the synced session and the state of the requests around it. */
data class AuthState(
    val session: SessionInfo?,
    val busy: Boolean,
    val giftBusy: Boolean,
    val error: UiMessage?,
    val notice: UiMessage?,
    val noticeTime: Long,
    val googleSignInUnavailable: Boolean,
    val version: Long,
    val orders: List<OrderItem>?,
    val transaction: UiMessage?,
    val pendingOrderId: String?,
    val signInUrl: String?,
    val refreshing: Boolean,
    val devicesLoading: Boolean,
    val loginPromptVisible: Boolean = false,
) {
    fun isRestricted(): Boolean = session?.expired == true
}

/** The commerce config and, when commerce is enabled, the account the device is bound to. */
data class SessionInfo(
    val enabled: Boolean,
    val checkoutEnabled: Boolean,
    val googleEnabled: Boolean,
    val termsVersion: String = "",
    val credentialsEnabled: Boolean = false,
    val trialBytes: Long = 0L,
    val email: String = "",
    val registered: Boolean = false,
    val remainingBytes: Long = 0L,
    val usedBytes: Long = 0L,
    val orders: List<OrderItem> = emptyList(),
    val id: String? = null,
    val login: String = "",
    val googleLinked: Boolean = false,
    val displayName: String = "",
    val trialClaimed: Boolean = false,
    val trialEvents: List<TrafficEvent> = emptyList(),
    val trialStatus: TrialStatus = TrialStatus.READY,
) {
    val active: Boolean get() = enabled && registered

    /** A signed-in account whose traffic has run out. */
    val expired: Boolean get() = active && remainingBytes <= 0L
}

data class OrderItem(
    val id: String,
    val gb: Int,
    val amountKopeks: Long,
    val status: String,
    val creationState: String,
    val checkoutUrl: String,
    val refundedKopeks: Long,
    val createdAt: Long?,
    val retryOrderId: String,
)

data class TrafficEvent(val id: String, val kind: String, val deltaBytes: Long, val createdAt: Long)

enum class TrialStatus { READY, RETRY, GRANTED, GOOGLE_USED, DEVICE_USED, LINK_GOOGLE }
