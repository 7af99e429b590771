/*
 * A plain Activity acts as its own LifecycleOwner: each lifecycle callback forwards its event to a
 * LifecycleRegistry, so every click handler and startup job runs in lifecycle.coroutineScope.
 * Buttons hand their work to AuthRepository, SignInFlow and the account refresh job. Public
 * setters store this screen's own flags, and all of them but setBrowserGooglePending re-render.
 * render merges the repository's AuthState with those flags into the status text, the message
 * line, the login form and one button per order. Connecting and disconnecting send intents to
 * MediaVpnService, and its status flow is mirrored in vpn_status.
 */
package com.artykk.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.launch
import unnamed.AccountRefreshJob
import unnamed.AccountStateTracker
import unnamed.AccountStore
import unnamed.AppCompatSetup
import unnamed.AppDependencies
import unnamed.AuthRepository
import unnamed.AuthState
import unnamed.Callback
import unnamed.CheckoutLauncher
import unnamed.BrowserLauncher
import unnamed.Code
import unnamed.ContextEvent
import unnamed.PasswordLoginJob
import unnamed.Preferences
import unnamed.Registry
import unnamed.Scope
import unnamed.SignInFlow
import unnamed.StringMessage
import unnamed.TrialStatus
import unnamed.UiMessage

/** The main screen: account, sign-in, traffic gift, orders and the VPN controls. */
class MainActivity : Activity(), LifecycleOwner {
    /**
     * Each overridden callback forwards its event here. ON_DESTROY cancels the lifecycle coroutine
     * scope, which ends any unfinished click or startup job.
     */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /**
     * onCreate restores this Registry from the "registry" bundle and onSaveInstanceState writes it
     * back. The field is typed Any, so callers cast it.
     */
    @JvmField
    val stateController = StateController()
    private val setupScope = Scope()
    private val contextSetup: Callback = AppCompatSetup(this)

    /**
     * The repository is looked up on first use rather than at construction.
     */
    internal val repository: AuthRepository by lazy { AuthRepository.getInstance(this) }
    /**
     * Each onStart hands the same store and tracker to a new AccountRefreshJob, then reads the
     * tracker's progress and states.
     */
    internal val store = AccountStore()
    internal val tracker = AccountStateTracker()
    /**
     * The sign-in buttons set this to "password", "google" or "balance" before their flow runs.
     * dismissPending clears it, and isPendingFlow needs it non-null.
     */
    var pendingAction: String? = null
    private var browserGooglePending = false
    private var balanceEmpty = false
    private var subscriptionPrompt = false
    /**
     * In render, progressMessage outranks errorMessage, and both outrank the repository's own
     * messages.
     */
    private var errorMessage: UiMessage? = null
    private var progressMessage: UiMessage? = null

    class StateController {
        @JvmField
        val registry: Any = Registry()
    }

    fun scope(): Scope = setupScope

    override fun onCreate(savedInstanceState: Bundle?) {
        val saved = stateController.registry as Registry
        // On a first start savedInstanceState is null, so restore receives null.
        saved.restore(savedInstanceState?.getBundle("registry"))
        saved.register("androidx:appcompat") { Bundle() }
        contextSetup.onAvailable(ContextEvent(this))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requireViewById<EditText>(R.id.login).setText(Preferences(this).lastLogin)
        onClick(R.id.sign_in) {
            val login = requireViewById<EditText>(R.id.login).text.toString()
            val password = requireViewById<EditText>(R.id.password).text.toString()
            repository.runRequest(false, true, StringMessage(R.string.sign_in_failed_connection)) {
                PasswordLoginJob(login, password, repository).invoke()
            }
        }
        onClick(R.id.password_sign_in) { pendingAction = "password"; SignInFlow(this, 3).run() }
        onClick(R.id.google_sign_in) { pendingAction = "google"; SignInFlow(this, 1).run() }
        onClick(R.id.balance) { pendingAction = "balance"; SignInFlow(this, repository, 2).run() }
        onClick(R.id.claim_gift) {
            // The retry flag is true only when a session exists and its trialStatus is RETRY. With
            // no session it is false.
            repository.activateTrialGift(repository.state.value.session?.trialStatus == TrialStatus.RETRY)
        }
        onClick(R.id.refresh_devices) { repository.refreshDevices() }
        onClick(R.id.connect) {
            // prepare returns an Intent when the user must still grant VPN permission, and that
            // Intent opens the system dialog with request code 1. Null means permission is already
            // held, so onActivityResult is called directly with RESULT_OK and starts the service
            // the same way.
            VpnService.prepare(this)?.let { startActivityForResult(it, 1) } ?: onActivityResult(1, RESULT_OK, null)
        }
        onClick(R.id.disconnect) {
            startService(Intent(this, MediaVpnService::class.java).setAction(MediaVpnService.ACTION_DISCONNECT))
        }
        // Tapping the message clears the repository's notice and the local error; showError(null)
        // re-renders.
        requireViewById<View>(R.id.message).setOnClickListener { repository.clearNotice(); showError(null) }
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        launch { SignInFlow(this, repository, 0).run() }
        launch { repository.refresh(true) }
        launch {
            MediaVpnService.status.collect { status ->
                requireViewById<TextView>(R.id.vpn_status).text = status?.let {
                    // Null parts are dropped and duplicates are removed. For example, phase FAILED
                    // with a message and reason that both read "No route" shows "FAILED\nNo
                    // route". A null status shows empty text.
                    listOfNotNull(it.summary?.resolve(this) ?: it.phase.name, it.message?.resolve(this), it.reason)
                        .distinct().joinToString("\n")
                }.orEmpty()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result, such as the user declining, does nothing. The request code is not
        // checked.
        if (resultCode == RESULT_OK) {
            startService(Intent(this, MediaVpnService::class.java).setAction(MediaVpnService.ACTION_CONNECT))
        }
    }

    private fun onClick(id: Int, action: suspend () -> Unit) {
        // Each tap launches a new coroutine, so repeated taps start separate runs of the action.
        requireViewById<View>(id).setOnClickListener { launch(action) }
    }

    private fun launch(action: suspend () -> Unit) {
        lifecycle.coroutineScope.launch { action() }
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        launch {
            AccountRefreshJob(AppDependencies(repository.clock), store, tracker, null, null, null, false).run()
            val progress = tracker.progress.value
            // The first line gives checked and total from the progress. It is followed by one "id:
            // STATE" line per tracked account, for example "a: CHECKING".
            requireViewById<TextView>(R.id.availability).text = (listOf(getString(R.string.availability, progress.checked, progress.total)) +
                tracker.states.value.map { (id, state) -> "$id: ${state.availability}" }).joinToString("\n")
        }
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Returning to the screen while a browser Google sign-in is pending resumes it with
        // SignInFlow kind 4.
        if (browserGooglePending) launch { SignInFlow(this, 4).run() }
    }

    override fun onPause() {
        // Downward events are dispatched before the super call, mirroring the upward ones, which
        // are dispatched after it.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        (stateController.registry as Registry).save(outState)
    }

    fun showError(message: UiMessage?) {
        errorMessage = message
        render(repository.state.value)
    }

    fun dismissPending() {
        pendingAction = null
        browserGooglePending = false
        balanceEmpty = false
        subscriptionPrompt = false
        render(repository.state.value)
    }

    fun setBrowserGooglePending(pending: Boolean) {
        browserGooglePending = pending
    }

    /**
     * True only when a browser Google sign-in is pending and an action has been recorded.
     */
    fun isPendingFlow(): Boolean = browserGooglePending && pendingAction != null

    fun setRefreshInProgress(message: UiMessage?) {
        progressMessage = message
        render(repository.state.value)
    }

    fun setBalanceEmpty(empty: Boolean) {
        balanceEmpty = empty
        render(repository.state.value)
    }

    fun setSubscriptionPrompt(visible: Boolean) {
        subscriptionPrompt = visible
        render(repository.state.value)
    }

    /** Shows the account state together with this screen's own pending steps. */
    fun render(state: AuthState) {
        val session = state.session
        val lines = mutableListOf<String>()
        // With no session, the only account line is the loading text, and only while busy. A
        // session with commerce disabled adds no account lines.
        if (session == null) {
            if (state.busy) lines += getString(R.string.loading_account)
        } else if (session.enabled) {
            // The name is the first non-empty of login, email and displayName. For example, login
            // "" and email "a@b" shows "a@b". When all three are empty, the guest string is shown.
            lines += listOf(session.login, session.email, session.displayName).firstOrNull { it.isNotEmpty() }
                ?: getString(R.string.guest)
            lines += getString(R.string.traffic, session.remainingBytes, session.usedBytes)
            lines += getString(R.string.trial, session.trialStatus.name)
        }
        if (balanceEmpty) lines += getString(R.string.balance_empty)
        if (subscriptionPrompt) lines += getString(R.string.subscription_prompt)
        requireViewById<TextView>(R.id.status).text = lines.joinToString("\n")
        // The first non-null wins, in this order: progress, local error, state error, transaction,
        // notice.
        val message = progressMessage ?: errorMessage ?: state.error ?: state.transaction ?: state.notice
        requireViewById<TextView>(R.id.message).text = message?.resolve(this).orEmpty()
        requireViewById<View>(R.id.login_form).visibility = if (state.loginPromptVisible) View.VISIBLE else View.GONE
        val orders = requireViewById<LinearLayout>(R.id.orders)
        // The order buttons are rebuilt from session.orders on every render, so the list never
        // holds stale buttons.
        orders.removeAllViews()
        session?.orders.orEmpty().forEach { order ->
            orders.addView(Button(this).apply {
                text = getString(R.string.order, order.gb, order.status)
                setOnClickListener { launch { repository.openOrder(order.id, checkout) } }
            })
        }
    }

    /**
     * The launcher receives a normalized id and matches it against each order's normalized id.
     * normalize gives null for non-UUID ids, so those orders never match. It returns false when no
     * order matches or the checkout URL is blank. Otherwise it opens the browser on the UI thread
     * and returns true.
     */
    private val checkout = CheckoutLauncher { id ->
        val order = repository.state.value.session?.orders?.firstOrNull { Code.normalize(it.id) == id }
        if (order == null || order.checkoutUrl.isBlank()) {
            false
        } else {
            runOnUiThread { BrowserLauncher.open(this, order.checkoutUrl) }
            true
        }
    }
}
