package unnamed

/** Availability of an account as last checked. */
enum class AvailabilityState { AVAILABLE, UNAVAILABLE, CHECKING }

/** The tracked state of one account. */
class AccountState(val availability: AvailabilityState)
