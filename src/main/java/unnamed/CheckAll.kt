package unnamed

import kotlinx.coroutines.yield

/** Checks [items] one by one, calling [onChecking] first when given; cancellable between items. */
suspend fun checkAll(items: List<Account>, onChecking: (() -> Unit)?, check: (Account) -> Unit) {
    onChecking?.invoke()
    for (item in items) {
        yield()
        check(item)
    }
}
