/*
 * Robolectric tests that drive MainActivity against a local stub API. open starts the stub with
 * prepared data, sets up the activity and waits for the first account sync to settle. Each test
 * then checks the rendered views and the repository's state and return values, covering order
 * checkout, the mapping of errors to messages, the trial gift, device refresh and the availability
 * check. The server field is the only shared state, and it is stopped after each test.
 */
package unnamed

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.artykk.vpn.MainActivity
import com.artykk.vpn.R
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Only the latest stub is tracked, so a test that opens a second activity must stop the
     * current stub first.
     */
    private var server: ApiStubServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    private val order = JSONObject(
        """{"id":"123E4567-E89B-12D3-A456-426614174000","gb":10,"amount_kopeks":10000,"refunded_kopeks":0,
        "status":"pending","creation_state":"ready","checkout_url":"https://pay.platega.io/c/1",
        "created_at":"2026-01-01T00:00:00Z","retry_order_id":null}"""
    )

    private fun open(data: JSONObject): MainActivity {
        server = startStub(data)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Sync ends with either a session or an error, so waiting on both lets failure cases
        // return as well.
        idleUntil { activity.repository.state.value.session != null || activity.repository.state.value.error != null }
        return activity
    }

    private fun text(activity: MainActivity, id: Int) = activity.requireViewById<TextView>(id).text.toString()

    @Test
    fun syncShowsAccountAndOrdersAndCheckoutOpensTheLink() {
        val activity = open(stubData(stubAccount("bob@x", "device-1").put("orders", JSONArray().put(order))))
        assertTrue(text(activity, R.id.status).startsWith("bob@x\nRemaining 5000 bytes, used 0 bytes"))
        val orders = activity.requireViewById<LinearLayout>(R.id.orders)
        // The order's gb of 10 and pending status are what this label is built from.
        assertEquals("Order: 10 GB, pending", (orders.getChildAt(0) as Button).text)

        // Clicking the order is expected to open its checkout_url in a VIEW intent, which starts
        // only once queued work has run.
        orders.getChildAt(0).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://pay.platega.io/c/1", opened.dataString)
        // An id matching no listed order makes openOrder return false.
        assertFalse(onMain { activity.repository.openOrder("not-an-order", { true }) })
    }

    @Test
    fun refreshMapsBrokenDataAndErrorsToMessages() {
        // Adding minimum_gb to the commerce config is expected to make the first sync fail and
        // show data_refresh_failed.
        val activity = open(stubData(config = commerceConfig().put("minimum_gb", 5)))
        assertEquals(activity.getString(R.string.data_refresh_failed), text(activity, R.id.message))

        // open replaces the server field, so the previous stub is stopped here.
        server!!.stop()
        // This is the same order with a non-UUID id, and the repository is expected to reject the
        // data rather than render it.
        val badOrder = JSONObject(order.toString()).put("id", "42")
        val repository = open(stubData(stubAccount("bob@x", "device-1").put("orders", JSONArray().put(badOrder)))).repository
        assertEquals(StringMessage(R.string.data_refresh_failed), repository.state.value.error)

        server!!.stop()
        // With the stub's rate limit set to 1, a forced refresh returns false and maps to
        // too_many_attempts.
        val limited = open(stubData(rateLimit = 1))
        assertFalse(onMain { limited.repository.refresh(true) })
        assertEquals(StringMessage(R.string.too_many_attempts), limited.repository.state.value.error)

        // The notice is shown once the error is cleared, and clicking the message dismisses it in
        // both state and view.
        limited.repository.stateHolder.update { it.copy(error = null, notice = StringMessage(R.string.sign_in_unconfirmed)) }
        idleUntil { text(limited, R.id.message) == limited.getString(R.string.sign_in_unconfirmed) }
        limited.requireViewById<TextView>(R.id.message).performClick()
        assertEquals(null, limited.repository.state.value.notice)
        assertEquals("", text(limited, R.id.message))
    }

    @Test
    fun trialGiftIsGrantedOnceToALinkedAccount() {
        // An account with nothing remaining claims the gift, and the grant leaves 1000 bytes.
        val activity = open(stubData(stubAccount("bob@x", "device-1", remaining = 0)))
        activity.requireViewById<Button>(R.id.claim_gift).performClick()
        idleUntil { activity.repository.state.value.session?.trialStatus == TrialStatus.GRANTED }
        assertTrue(text(activity, R.id.status).contains("Remaining 1000 bytes"))

        // A second claim returns false and a forced refresh still reports 1000, so the gift was
        // granted only once.
        assertFalse(onMain { activity.repository.claimTrial(true) })
        onMain { activity.repository.refresh(true) }
        assertEquals(1000L, activity.repository.state.value.session?.remainingBytes)
    }

    @Test
    fun deviceRefreshCallsTheServerAndShowsItsFailure() {
        val activity = open(stubData(stubAccount("bob@x", "device-1"), rateLimit = 1))
        // The direct refresh succeeds, and the click-triggered one after it is expected to hit the
        // limit and show devices_refresh_failed.
        assertTrue(onMain { activity.repository.refreshDevices() })
        activity.requireViewById<Button>(R.id.refresh_devices).performClick()
        idleUntil { activity.repository.state.value.transaction != null }
        assertEquals(activity.getString(R.string.devices_refresh_failed), text(activity, R.id.message))
    }

    @Test
    fun availabilityRefreshRunsWhenTheScreenStarts() {
        // Only create() runs at first, so the store can be filled before start and resume trigger
        // the availability refresh.
        server = startStub(stubData())
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val store = controller.get().store
        store.items += listOf(Account("a"), Account("b", enabled = false), Account("c"))
        store.blocked += listOf(AccountConfig("a"), AccountConfig("b"))
        val activity = controller.start().resume().get()
        idleUntil { activity.tracker.progress.value.finishedAt != null }
        // Only a is both enabled and configured (b is disabled and c has no config), so one item
        // is checked and found available.
        assertEquals("Availability: 1 of 1 checked\na: AVAILABLE", text(activity, R.id.availability))
    }
}
