package unnamed

/** An account of the store; only [enabled] ones are refreshed. */
class Account(val id: String, val enabled: Boolean = true)

/** An account's entry in the blocked list, unavailable until [unavailableUntil] (wall-clock ms). */
class AccountConfig(val id: String, val unavailableUntil: Long = 0L)

/** A restriction of account [id] imposed at [from] and lasting until [until] (wall-clock ms). */
class AccountLimit(val id: String, val from: Long, val until: Long)

/** The in-memory accounts, their blocked-list entries and their limits. */
class AccountStore {
    val items = mutableListOf<Account>()
    val blocked = mutableListOf<AccountConfig>()
    val limits = mutableListOf<AccountLimit>()

    fun limitsAt(timestamp: Long): List<AccountLimit> = limits.filter { it.from <= timestamp }
}

/** The limit restricting [item] at [timestamp], or null when it is unrestricted. */
fun restrictionFor(item: Account, limits: List<AccountLimit>, timestamp: Long): AccountLimit? =
    limits.firstOrNull { it.id == item.id && timestamp < it.until }
