/*
 * Keeps one observable account and sign-in state and refreshes it from the server. Work goes
 * through runRequest, which serializes calls on a shared mutex, sets busy flags and turns failures
 * into user-facing messages. fetchAccount loads the commerce config and the account snapshot,
 * rejects any field outside fixed bounds, and writes the result with a compare-and-set loop.
 * claimTrial, refreshDevices and openOrder rely on that same lock, and after each successful sync
 * the listener receives the new session.
 */
package unnamed

import android.content.Context
import com.artykk.vpn.R
import java.math.BigDecimal
import java.net.URI
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class AuthRepository(
    internal val clock: Clock,
    internal val api: ApiClient,
    internal val purchaseFlow: PurchaseFlow,
    private val prefs: Preferences,
    private val listener: StateListener,
) {
    private val mutex = Mutex()
    /**
     * Lets only one gift request run at a time; a second caller with gift set returns false at
     * once instead of queueing.
     */
    private val giftMutex = Mutex()
    private val refreshCounter = AtomicLong(0L)
    /**
     * Keeps refreshDevices calls from overlapping; it is claimed only through compareAndSet and
     * released in that method's finally block.
     */
    private val syncing = AtomicBoolean(false)
    internal val stateHolder = MutableStateFlow(
        AuthState(null, true, false, null, null, 0L, false, 0L, null, null, null, null, false, false)
    )
    val state: StateFlow<AuthState> = stateHolder.asStateFlow()

    /** Counts session resets and clears, so a sign-in step can tell that its result is stale. */
    val resetVersion = AtomicLong(0L)

    /**
     * Cached commerce config, paired with configFetchedAt; resetSession nulls it so the next
     * fetchAccount goes to the server.
     */
    private var config: JSONObject? = null
    private var configFetchedAt = 0L
    private var lastSyncAt: Long? = null

    companion object {
        @Volatile
        @JvmField
        var instance: AuthRepository? = null

        /**
         * Double-checked locking on the volatile instance; the application context is used, and
         * the same Preferences object serves as both prefs and listener.
         */
        fun getInstance(context: Context): AuthRepository = instance ?: synchronized(this) {
            instance ?: context.applicationContext.let { app ->
                val prefs = Preferences(app)
                val clock = Clock(prefs.apiUrl, prefs.caCertificate)
                AuthRepository(clock, ApiClient(clock, prefs), PurchaseFlow(BillingStore()), prefs, prefs)
            }.also { instance = it }
        }
    }

    /**
     * Null until a session has been synced.
     */
    fun accountKey(): String? = stateHolder.value.session?.id

    /** Forgets the synced session and the cached config, so the next fetch starts from the server. */
    fun resetSession() {
        // The version is bumped before the state is cleared, so any step that compares
        // resetVersion already sees the change when the cleared state appears.
        resetVersion.incrementAndGet()
        config = null
        stateHolder.update { it.copy(session = null, error = null, signInUrl = null) }
    }

    /** Settles a finished sign-in step: its URL and error are dropped. */
    fun clear() {
        resetVersion.incrementAndGet()
        stateHolder.update { it.copy(error = null, signInUrl = null, googleSignInUnavailable = false) }
    }

    suspend fun runRequest(
        gift: Boolean,
        wait: Boolean = false,
        fallbackError: UiMessage = StringMessage(R.string.data_refresh_failed),
        action: suspend () -> Unit,
    ): Boolean {
        // If another gift request holds the lock, return before the try block, so the finally
        // block does not run and no state is changed.
        if (gift && !giftMutex.tryLock()) return false

        var locked = false
        return try {
            if (gift) {
                stateHolder.update { it.copy(giftBusy = true) }
                // Gift requests always wait for the main mutex, even when wait is false, and clear
                // the old error only once they hold it.
                mutex.lock()
                locked = true
                stateHolder.update { it.copy(error = null) }
            } else {
                // Without wait, tryLock fails while another request runs; the early return still
                // passes through finally, but with locked and gift both false nothing is reset or
                // unlocked.
                locked = if (wait) {
                    mutex.lock()
                    true
                } else {
                    mutex.tryLock()
                }
                if (!locked) return false
            }
            val session = stateHolder.value.session
            // The busy flag is raised only while no session is known yet.
            if (session == null) {
                stateHolder.update { it.copy(busy = true) }
            }
            withContext(Dispatchers.IO) {
                action()
            }
            true
        } catch (e: Exception) {
            // Cancellation is rethrown so it propagates instead of being shown as an error.
            if (e is CancellationException) throw e
            // Network failures clear any message and report false without showing a new error.
            if (e is NetworkException) {
                stateHolder.update { it.copy(error = null) }
                return false
            }
            if (e is BrowserSignInException) {
                stateHolder.update {
                    it.copy(
                        error = StringMessage(R.string.google_sign_in_unavailable_browser),
                        googleSignInUnavailable = true
                    )
                }
                return false
            } else if (e is ApiException && e.status == 404 && stateHolder.value.session == null) {
                stateHolder.update { it.copy(session = SessionInfo(false, false, false)) }
            } else {
                // Status checks come first, so a 429 reads as too many attempts even if its code
                // is invalid_credentials; 401 and 409 are checked only after both codes.
                val message = if (e is ApiException && e.status == 429) {
                    StringMessage(R.string.too_many_attempts)
                } else if ((e as? ApiException)?.code == "invalid_credentials") {
                    StringMessage(R.string.invalid_credentials)
                } else if ((e as? ApiException)?.code == "account_already_signed_in") {
                    StringMessage(R.string.sign_out_first)
                } else if (e is ApiException && e.status == 401) {
                    StringMessage(R.string.sign_in_unconfirmed)
                } else if (e is ApiException && e.status == 409) {
                    StringMessage(R.string.action_failed_support)
                } else {
                    fallbackError
                }
                stateHolder.update { it.copy(error = message) }
            }
            false
        } finally {
            // busy is cleared only if this call held the mutex, giftBusy only for gift calls; the
            // main mutex is released before giftMutex.
            if (locked || gift) {
                stateHolder.update {
                    it.copy(
                        busy = if (locked) false else it.busy,
                        giftBusy = if (gift) false else it.giftBusy
                    )
                }
            }
            if (locked) mutex.unlock()
            if (gift) giftMutex.unlock()
        }
    }

    /**
     * With no session this returns true without any request; retry is passed as the gift flag and
     * also lets claimTrial accept a RETRY status.
     */
    suspend fun activateTrialGift(retry: Boolean): Boolean {
        if (stateHolder.value.session == null) return true
        return runRequest(retry, true, StringMessage(R.string.gift_activation_failed)) { claimTrial(retry) }
    }

    /**
     * Claims only for a registered session whose status is READY, or RETRY when retry is true; for
     * example RETRY with retry false returns false without a request.
     */
    suspend fun claimTrial(retry: Boolean): Boolean {
        val session = stateHolder.value.session ?: return false
        if (!session.registered) return false
        val status = session.trialStatus
        if (status != TrialStatus.READY && (!retry || status != TrialStatus.RETRY)) return false
        try {
            val response = JSONObject(
                api.request(
                    "/v1/beta/commerce/trial/claim",
                    JSONObject().put("terms_version", session.termsVersion)
                )
            )
            // If ok is false, check throws, and the catch below marks the trial RETRY and
            // rethrows.
            check(response.getBoolean("ok"))
            // A forced refresh reloads the config and recomputes trialStatus from the account
            // before the result is judged.
            fetchAccount(true)
            val current = stateHolder.value.session ?: return false
            // After the refresh, a Google-linked account on the same id that is neither GRANTED
            // nor GOOGLE_USED takes its status from gift_status, defaulting to RETRY; fetchAccount
            // carries DEVICE_USED and RETRY into later syncs.
            if (current.id == session.id && current.googleLinked) {
                val currentStatus = current.trialStatus
                if (currentStatus != TrialStatus.GRANTED && currentStatus != TrialStatus.GOOGLE_USED) {
                    val newStatus = when (response.optString("gift_status")) {
                        "device_used" -> TrialStatus.DEVICE_USED
                        "google_used" -> TrialStatus.GOOGLE_USED
                        else -> TrialStatus.RETRY
                    }
                    stateHolder.update { it.copy(session = current.copy(trialStatus = newStatus)) }
                    return false
                }
                // True only for GRANTED; GOOGLE_USED yields false.
                return currentStatus == TrialStatus.GRANTED
            }
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Let the user retry the claim unless the trial was already used.
            stateHolder.update { state ->
                val current = state.session
                if (current != null && current.id == session.id && current.googleLinked && !current.trialClaimed) {
                    state.copy(session = current.copy(trialStatus = TrialStatus.RETRY))
                } else {
                    state
                }
            }
            throw e
        }
    }

    fun clearNotice() {
        refreshCounter.incrementAndGet()
        stateHolder.update { it.copy(notice = null, noticeTime = 0L) }
    }

    /**
     * Throws on any network error or out-of-range field, leaving the state unchanged; callers such
     * as runRequest turn that into a message.
     */
    suspend fun fetchAccount(force: Boolean) {
        // The commerce config is cached for 30 seconds unless a refresh is forced.
        val configAge = clock.now() - configFetchedAt
        // Example: fetched at 1000 and now 25000 gives age 24000, so the cache is reused; at 31000
        // the age is 30000 and it is refetched, as it also is when the age is negative.
        val cachedConfig = config?.takeUnless { force || configAge < 0L || configAge >= 30000L }
        val configJson = cachedConfig ?: JSONObject(ConfigRequest.fetch(clock, "/v1/beta/commerce/config"))
        val enabled = configJson.getBoolean("enabled")
        // The config must match these fixed limits, or the whole sync fails with
        // IllegalArgumentException.
        require(configJson.getInt("minimum_gb") == 10)
        require(configJson.getInt("maximum_gb") == 100)
        require(configJson.getLong("kopeks_per_gb") == 1000L)
        val checkoutEnabled = configJson.getBoolean("checkout_enabled")
        val googleEnabled = configJson.getBoolean("google_enabled")
        val termsVersion = configJson.getString("terms_version")
        val credentialsEnabled = configJson.getBoolean("credentials_enabled")
        val trialBytes = configJson.getLong("trial_bytes")
        require(trialBytes > 0L)
        var session = SessionInfo(
            enabled = enabled,
            checkoutEnabled = checkoutEnabled,
            googleEnabled = googleEnabled,
            termsVersion = termsVersion,
            credentialsEnabled = credentialsEnabled,
            trialBytes = trialBytes
        )
        // Only a freshly fetched object resets the timestamp, so reusing the cache never extends
        // its 30-second lifetime.
        if (configJson !== config) {
            config = configJson
            configFetchedAt = clock.now()
        }
        // When commerce is disabled, the session carries only the config fields and no account
        // request is made.
        if (enabled) {
            val response = JSONObject(api.request("/v1/beta/commerce/me", null))
            val account = response.getJSONObject("account")
            val orders = response.getJSONArray("orders")
            val events = response.optJSONArray("traffic_events")
            require(events == null || events.length() <= 100)
            var current: SessionInfo? = stateHolder.value.session
            // A previous session for a different id or email is dropped, so its DEVICE_USED or
            // RETRY status cannot carry over to another account.
            if (current != null && (current.id != account.getString("id") || current.email != account.optString("email"))) {
                current = null
            }
            // Order matters: positive gift_bytes means GRANTED even when trial_claimed is true,
            // and an unlinked account always gets LINK_GOOGLE.
            val trialStatus = when {
                account.optLong("gift_bytes") > 0L -> TrialStatus.GRANTED
                account.getBoolean("trial_claimed") -> TrialStatus.GOOGLE_USED
                !account.getBoolean("google_linked") -> TrialStatus.LINK_GOOGLE
                current?.trialStatus == TrialStatus.DEVICE_USED -> TrialStatus.DEVICE_USED
                current?.trialStatus == TrialStatus.RETRY -> TrialStatus.RETRY
                else -> TrialStatus.READY
            }
            val accountId = account.getString("id")
            val email = account.optString("email")
            val registered = account.getBoolean("registered")
            val login = account.getString("login")
            val googleLinked = account.getBoolean("google_linked")
            val displayName = account.getString("display_name")
            val trialClaimed = account.getBoolean("trial_claimed")
            val remainingBytes = account.getLong("remaining_bytes")
            val usedBytes = account.getLong("used_bytes")
            val orderItems =
                ArrayList<OrderItem>(orders.length())
            for (index in 0 until orders.length()) {
                val order = orders.getJSONObject(index)
                val id = order.getString("id")
                val gb = order.toLong("gb")
                // gb must be 10 to 100, and amount 1 to gb times 1000; for example 20 GB allows up
                // to 20000, with refunded between 0 and amount.
                require(10L <= gb && gb < 101L)
                val gbInt = gb.toInt()
                val amount = order.toLong("amount_kopeks")
                val refunded = order.toLong("refunded_kopeks")
                val status = order.getString("status")
                val creationState = order.getString("creation_state")
                require(Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                    .matcher(id).matches() && 1 <= amount && amount <= gbInt.toLong() * 1000 && 0L <= refunded && refunded <= amount && status in arrayOf(
                    "pending",
                    "paid",
                    "canceled"
                ) && creationState in arrayOf("new", "creating", "ready", "review")
                )
                val checkoutUrl = order.optString("checkout_url")
                // A non-blank checkout URL must be https on one fixed host, with no user info,
                // explicit port or fragment.
                if (checkoutUrl.isNotBlank()) {
                    val uri = URI(checkoutUrl)
                    require(
                        uri.scheme == "https" && uri.host == "pay.platega.io" && uri.rawUserInfo == null && uri.port == -1 && uri.rawFragment == null
                    )
                }
                // A missing or null created_at becomes null instead of failing the parse.
                val createdAt = if (!order.has("created_at") || order.isNull("created_at")) {
                    null
                } else {
                    Instant.parse(order.getString("created_at")).toEpochMilli()
                }
                // A null retry id becomes empty; any other value must pass Code.normalize.
                val retryOrderId = if (order.isNull("retry_order_id")) "" else order.optString("retry_order_id")
                require(retryOrderId.isEmpty() || Code.normalize(retryOrderId) != null)
                orderItems += OrderItem(
                    id, gbInt, amount, status, creationState, checkoutUrl, refunded, createdAt, retryOrderId
                )
            }

            val trafficEvents = if (events != null) {
                val eventItems = ArrayList<TrafficEvent>(events.length())
                for (index in 0 until events.length()) {
                    val event = events.getJSONObject(index)
                    val id = event.getString("id")
                    val kind = event.getString("kind")
                    val deltaValue = event.get("delta_bytes")
                    require(deltaValue is Number)
                    // The value is converted exactly: 5.0 gives 5, while 5.5 raises
                    // ArithmeticException, which is rethrown as IllegalArgumentException.
                    val delta = try {
                        BigDecimal(deltaValue.toString()).longValueExact()
                    } catch (e: ArithmeticException) {
                        throw IllegalArgumentException("Expected integer traffic", e)
                    }
                    // The id is 64 lowercase hex characters and delta is nonzero within the
                    // bounds; trial and referral must be positive, referral_reversal negative, and
                    // adjustment may have either sign.
                    require(Pattern.compile("[0-9a-f]{64}").matcher(id).matches() && (kind in arrayOf(
                        "trial",
                        "adjustment",
                        "referral",
                        "referral_reversal"
                    )) && delta != 0L && -9000000000000000L <= delta && delta < 9000000000000001L && (!(kind == "trial" || kind == "referral") || delta > 0) && !(kind == "referral_reversal" && delta >= 0))
                    val eventCreatedAt = Instant.parse(event.getString("created_at")).toEpochMilli()
                    eventItems += TrafficEvent(id, kind, delta, eventCreatedAt)
                }
                eventItems
            } else {
                emptyList()
            }
            session = session.copy(
                email = email,
                registered = registered,
                remainingBytes = remainingBytes,
                usedBytes = usedBytes,
                orders = orderItems,
                id = accountId,
                login = login,
                googleLinked = googleLinked,
                displayName = displayName,
                trialClaimed = trialClaimed,
                trialEvents = trafficEvents,
                trialStatus = trialStatus
            )
            require(session.remainingBytes >= 0 && session.usedBytes >= 0)
        }
        // The compare-and-set loop retries if another update lands in between; orders, transaction
        // and pendingOrderId are kept only when the account id is unchanged, and version rises by
        // one per sync.
        while (true) {
            val current = stateHolder.value
            val sameAccount = current.session?.id == session.id
            val updated = current.copy(
                session = session,
                busy = false,
                error = null,
                version = current.version + 1,
                orders = if (sameAccount) current.orders else null,
                transaction = if (sameAccount) current.transaction else null,
                pendingOrderId = if (sameAccount) current.pendingOrderId else null,
                refreshing = current.refreshing && sameAccount
            )
            if (stateHolder.compareAndSet(current, updated)) break
        }
        lastSyncAt = clock.now()
        // A pending notice on a registered account triggers a purchase sync before the notice is
        // cleared.
        if (session.registered && stateHolder.value.notice != null) {
            purchaseFlow.sync()
            stateHolder.update { it.copy(notice = null) }
        }
        listener.onState(session)
    }

    /**
     * Uses the cached config when it is fresh and does not wait for the lock unless wait is true.
     */
    suspend fun refresh(wait: Boolean): Boolean =
        runRequest(false, wait) { fetchAccount(false) }

    /**
     * Bypasses runRequest, so busy and error stay untouched; failures are reported through the
     * transaction field.
     */
    suspend fun refreshDevices(): Boolean {
        if (!syncing.compareAndSet(false, true)) return false
        stateHolder.update { it.copy(devicesLoading = true) }
        var locked = false
        try {
            mutex.lock()
            locked = true
            // An unregistered or missing session returns false here; the finally block still
            // unlocks and clears devicesLoading.
            val accountId = stateHolder.value.session?.takeIf { it.registered }?.id ?: return false
            withContext(Dispatchers.IO) {
                api.loadDevices(accountId)
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            stateHolder.update { it.copy(transaction = StringMessage(R.string.devices_refresh_failed)) }
            return false
        } finally {
            if (locked) mutex.unlock()
            stateHolder.update { it.copy(devicesLoading = false) }
            syncing.set(false)
        }
    }

    /**
     * An id that Code.normalize rejects returns false without taking the lock; true needs both a
     * successful request and the launcher reporting it opened.
     */
    suspend fun openOrder(orderId: String, launcher: CheckoutLauncher): Boolean {
        val normalizedId = Code.normalize(orderId) ?: return false
        var opened = false
        val result = runRequest(false, true) { opened = launcher.open(normalizedId) }
        return result && opened
    }
}

/**
 * For example, "a b" fails because of the space, and an empty password always fails.
 */
internal fun isValidCredentials(login: String, password: String): Boolean =
    login.isNotEmpty() && login.none { it.isWhitespace() } && password.isNotEmpty()
