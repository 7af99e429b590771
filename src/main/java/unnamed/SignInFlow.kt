/*
 * Runs one sign-in or account step against an AuthRepository and reports the outcome through
 * MainActivity's error, pending and progress setters. Variants 1, 3 and the default fetch the
 * shared repository and store it in repository. Variant 0 hands the current field, which may be
 * null, to a lifecycle-bound collector, and variant 2 requires it to be set already. Variants 2
 * and 3 show a progress message, and a finally block clears it whether the step succeeds or
 * throws.
 */
package unnamed

import com.artykk.vpn.MainActivity
import com.artykk.vpn.R
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/** Sign-in and account steps started from [MainActivity]; [variant] selects the step. */
internal class SignInFlow(
    val activity: MainActivity,
    var repository: AuthRepository?,
    val variant: Int,
) {

    /**
     * Leaves repository null: variants 1, 3 and the default fetch the shared repository themselves,
     * but variant 2 dereferences repository and needs the primary constructor.
     */
    constructor(activity: MainActivity, variant: Int) : this(activity, null, variant)

    suspend fun run() {
        when (variant) {
            0 -> {
                // repeatOnLifecycle suspends until the lifecycle is destroyed. It runs the
                // collector each time the activity reaches STARTED and cancels it when the
                // activity drops below STARTED.
                activity.lifecycle.repeatOnLifecycle(
                    Lifecycle.State.STARTED,
                    AuthStateCollector(repository, activity, 5),
                )
            }

            1 -> {
                val repo = AuthRepository.getInstance(activity).also { repository = it }
                // A failed refresh shows the connection message and returns before any request or
                // browser launch.
                if (!repo.refresh(true)) {
                    activity.showError(
                        StringMessage.Resource(R.string.sign_in_not_confirmed_connection, emptyArray<Any>().toList()),
                    )
                    return
                }
                // An expired session is dismissed instead of starting a new sign-in.
                if (repo.state.value.session?.expired == true) {
                    activity.dismissPending()
                    return
                }
                // The reset version is read before the request starts and is handed to AuthSync.
                val previousVersion = repo.resetVersion.get()
                val started = repo.runRequest(false, action = AuthSync(repo, previousVersion, null))
                if (started) {
                    try {
                        // Pending is set before the browser opens. If opening throws, including
                        // the error() raised for a null sign-in URL, the catch clears pending
                        // again and shows the failure message.
                        activity.setBrowserGooglePending(true)
                        BrowserLauncher.open(activity, repo.state.value.signInUrl ?: error("Missing sign-in URL"))
                    } catch (e: Exception) {
                        activity.setBrowserGooglePending(false)
                        activity.showError(StringMessage.Resource(R.string.browser_open_failed, emptyArray<Any>().toList()))
                    }
                } else {
                    // When runRequest returns false, the repository's stored error is shown.
                    activity.showError(repo.state.value.error)
                }
            }

            2 -> {
                // The message is set outside the try, so the finally at the end clears it on every
                // path.
                activity.setRefreshInProgress(StringMessage.Resource(R.string.loading_account, emptyArray<Any>().toList()))
                try {
                    // repository must already be set. A null here throws, and the finally block
                    // still clears the progress message.
                    val active = repository!!.refresh(true)
                    // The branches are tried in order. An inactive refresh clears pendingAction
                    // and marks the balance empty. A session that is inactive or expired is
                    // dismissed. A null session, or an active one that has not expired, falls
                    // through to the subscription prompt.
                    when {
                        !active -> {
                            activity.pendingAction = null
                            activity.setBalanceEmpty(true)
                        }

                        repository!!.state.value.session?.let { session ->
                            !session.active || session.expired
                        } == true -> activity.dismissPending()

                        else -> activity.setSubscriptionPrompt(true)
                    }
                } finally {
                    activity.setRefreshInProgress(null)
                }
            }

            3 -> {
                val repo = AuthRepository.getInstance(activity).also { repository = it }
                activity.setRefreshInProgress(StringMessage.Resource(R.string.preparing_sign_in, emptyArray<Any>().toList()))
                try {
                    val updated = repo.runRequest(
                        false,
                        fallbackError = StringMessage.Resource(R.string.sign_in_failed_connection, emptyArray<Any>().toList()),
                        action = AuthSetup(repo, MainActivityHandle(activity, null, 19), null),
                    )
                    // A true result from runRequest dismisses the pending step.
                    if (updated) {
                        activity.dismissPending()
                    } else {
                        // When runRequest fails, any stored error is shown. With no stored error,
                        // pendingAction is cleared instead.
                        repo.state.value.error?.let(activity::showError) ?: run {
                            activity.pendingAction = null
                        }
                    }
                } finally {
                    activity.setRefreshInProgress(null)
                }
            }

            else -> {
                val repo = AuthRepository.getInstance(activity).also { repository = it }
                val updated = repo.refresh(true)
                // The refresh result is used only while the activity reports a pending flow.
                // Otherwise it is dropped.
                if (activity.isPendingFlow()) {
                    if (!updated) {
                        activity.showError(
                            StringMessage.Resource(R.string.sign_in_not_confirmed_connection, emptyArray<Any>().toList()),
                        )
                    } else {
                        // A session that is null or not expired ends the pending browser sign-in.
                        // The browser flag and pendingAction are cleared, and the repository is
                        // cleared.
                        val session = repo.state.value.session
                        if (session?.expired == true) activity.dismissPending()
                        else {
                            activity.setBrowserGooglePending(false)
                            activity.pendingAction = null
                            repo.clear()
                        }
                    }
                }
            }
        }
    }
}
