/*
 * Robolectric tests of MainActivity's sign-in against ApiStubServer. open starts the stub on the
 * test's own data, builds the activity and waits for a session; the tests then click views and
 * wait with idleUntil for repository state or screen text. They cover a password sign-in followed
 * by the balance step, and refusals for an empty password, an account already signed in and a
 * wrong password. They also cover the browser sign-in round trip and the saved-state registry
 * after recreation.
 */
package unnamed

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.artykk.vpn.MainActivity
import com.artykk.vpn.R
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private var server: ApiStubServer? = null
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun stop() {
        server?.stop()
    }

    private fun open(data: JSONObject): MainActivity {
        server = startStub(data)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idleUntil { activity.repository.state.value.session != null }
        return activity
    }

    private fun text(activity: MainActivity, id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun signIn(activity: MainActivity, login: String, password: String, settled: () -> Boolean) {
        activity.requireViewById<EditText>(R.id.login).setText(login)
        activity.requireViewById<EditText>(R.id.password).setText(password)
        activity.requireViewById<View>(R.id.sign_in).performClick()
        idleUntil(settled)
    }

    @Test
    fun passwordSignInThenTheBalanceStep() {
        val activity = open(stubData(stubAccount("bob@x", linked = false)))
        activity.requireViewById<View>(R.id.password_sign_in).performClick()
        idleUntil { activity.requireViewById<View>(R.id.login_form).visibility == View.VISIBLE }

        // The login keeps its spaces and capitals. The stub compares logins ignoring case but not
        // spaces, so the app is expected to trim it; otherwise the stub would answer
        // invalid_credentials.
        signIn(activity, "  Bob@X ", "secret") { activity.repository.state.value.session?.registered == true }
        assertTrue(text(activity, R.id.status).startsWith("bob@x\n"))

        activity.requireViewById<View>(R.id.balance).performClick()
        idleUntil { text(activity, R.id.status).endsWith(activity.getString(R.string.subscription_prompt)) }
    }

    @Test
    fun passwordSignInRefusals() {
        val activity = open(stubData(stubAccount("bob@x"), stubAccount("alice@x", "device-1")))
        val repository = activity.repository
        signIn(activity, "bob@x", "") { repository.state.value.error != null }
        assertEquals(StringMessage(R.string.sign_in_failed_connection), repository.state.value.error)
        assertEquals("alice@x", repository.state.value.session?.login)

        // With a password given, the stub finds a registered current account with another login
        // and answers account_already_signed_in once the terms version matches. The screen is
        // expected to show sign_out_first.
        signIn(activity, "bob@x", "secret") { repository.state.value.error == StringMessage(R.string.sign_out_first) }

        // open replaces server, so the first stub is stopped here; the @After method only stops
        // the second.
        server!!.stop()
        val guest = open(stubData(stubAccount("bob@x")))
        // startStub also clears AuthRepository.instance, and no account holds device-1 now. The
        // wrong password therefore reaches the stub's credential check and gets
        // invalid_credentials.
        signIn(guest, "bob@x", "wrong") { guest.repository.state.value.error != null }
        assertEquals(guest.getString(R.string.invalid_credentials), text(guest, R.id.message))
    }

    @Test
    fun googleSignInOpensTheBrowserAndSettlesOnReturn() {
        val activity = open(stubData())
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, so
        // opening the browser fails and no flow stays pending.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.requireViewById<View>(R.id.google_sign_in).performClick()
        idleUntil { text(activity, R.id.message) == activity.getString(R.string.browser_open_failed) }
        assertFalse(activity.isPendingFlow())

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        activity.requireViewById<View>(R.id.google_sign_in).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val url = shadowOf(activity).nextStartedActivity.dataString
        assertEquals(activity.repository.state.value.signInUrl, url)
        assertTrue(activity.isPendingFlow())

        // The URL already has a query, so the email is appended with &. The stub's callback then
        // marks the device's account registered with that login, and resume is expected to end the
        // pending flow.
        URL("$url&email=carol@x").readText()
        controller.pause().resume()
        idleUntil { !activity.isPendingFlow() }
        assertTrue(text(activity, R.id.status).startsWith("carol@x\n"))

    }

    @Test
    fun recreatedActivityConsumesTheAppCompatEntry() {
        open(stubData())
        val saved = android.os.Bundle()
        controller.saveInstanceState(saved)
        assertNotNull(saved.getBundle("registry")?.getBundle("androidx:appcompat"))
        val recreated = controller.recreate().get()
        assertNull((recreated.stateController.registry as Registry).consume("androidx:appcompat"))
    }
}
