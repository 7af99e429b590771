/*
 * Robolectric tests that start MediaVpnService with a connect intent for route de against
 * ApiStubServer data that has a vpn section, and collect every non-null status the service
 * publishes. The first test expects a fall back to route nl, a reconnect after the engine process
 * ends, and a full shutdown on disconnect. The second expects a stop code or an empty balance to
 * end in DISCONNECTED with no engine.
 */
package unnamed

import android.content.Intent
import android.os.Looper
import com.artykk.vpn.MediaVpnService
import com.artykk.vpn.R
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val endpoint = ServerSocket(0)
    /**
     * A copy-on-write list, because the collector adds from whichever thread sets the status while
     * the test thread reads it.
     */
    private val seen = CopyOnWriteArrayList<StatusUpdate>()
    private var server: ApiStubServer? = null
    private var collector: Job? = null

    @Before
    fun watch() {
        // status is static, so each test resets it, and the collector skips that null.
        MediaVpnService.status.value = null
        // Unconfined runs the collector in the setting thread at once, without waiting on a
        // dispatcher.
        collector = CoroutineScope(Dispatchers.Unconfined).launch { MediaVpnService.status.collect { if (it != null) seen += it } }
    }

    @After
    fun stop() {
        collector?.cancel()
        server?.stop()
        endpoint.close()
    }

    /** Frankfurt's endpoint refuses connections; Amsterdam's accepts them. */
    private fun vpn(stopCode: String = "") = JSONObject(
        """{"servers": [{"id": "de", "name": "Frankfurt", "enabled": true}, {"id": "nl", "name": "Amsterdam", "enabled": true}],
        "routes": [{"id": "de", "name": "Frankfurt", "protocol": "wg", "endpoint": "127.0.0.1:1"},
            {"id": "nl", "name": "Amsterdam", "protocol": "wg", "endpoint": "127.0.0.1:${endpoint.localPort}", "rate": "100 Mbit/s"}],
        "stop_code": "$stopCode"}"""
    )

    private fun connect(vpn: JSONObject, remaining: Long = 5000): MediaVpnService {
        // The second test connects twice, so the earlier stub is stopped first.
        server?.stop()
        // The only account is bound to device-1, so its id, acc- followed by the login, is the one
        // the probe check below uses.
        server = startStub(stubData(stubAccount("ann@x", "device-1", remaining = remaining)).put("vpn", vpn))
        app.getSharedPreferences("settings", 0).edit().putString("engine_command", "bash stubs/server/engine-standin.sh").commit()
        val intent = Intent(app, MediaVpnService::class.java).setAction(MediaVpnService.ACTION_CONNECT)
            .putExtra(MediaVpnService.EXTRA_SERVER_ID, "de")
        return Robolectric.buildService(MediaVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun phase() = MediaVpnService.status.value?.phase

    @Test
    fun connectsFallsBackReconnectsAndShutsDown() {
        val service = connect(vpn())
        idleUntil { phase() == ConnectionPhase.CONNECTED }
        val checking = uiText(R.string.checking_servers)
        assertEquals(StatusUpdate(ConnectionPhase.STARTING, message = checking, target = "de", summary = checking), seen.first())
        assertTrue(seen.any { it.phase == ConnectionPhase.STARTING && it.title == "Frankfurt" })
        // After the fallback, the probes are expected to list route de as excluded for this route
        // config and account.
        assertEquals(setOf("de"), MediaVpnService.probes(service).excludedRoutes(service.routeConfig!!, "acc-ann@x"))
        val connected = StatusUpdate(
            ConnectionPhase.CONNECTED, "Amsterdam", "wg", uiText(R.string.secure_connection_working), "nl",
            uiText(R.string.connected_route_rates, "Amsterdam, 100 Mbit/s", "")
        )
        assertEquals(connected, MediaVpnService.status.value)

        val first = service.engine!!
        // Sending the line exit network to the first engine's standard input is expected to make
        // the service pass through RECONNECTING on nl and replace the engine.
        first.process.outputStream.apply { write("exit network\n".toByteArray()); flush() }
        idleUntil { service.engine !== first && phase() == ConnectionPhase.CONNECTED }
        assertTrue(seen.any { it.phase == ConnectionPhase.RECONNECTING && it.title == "Amsterdam" })
        assertEquals(connected, MediaVpnService.status.value)

        val second = service.engine!!
        service.onStartCommand(Intent(app, MediaVpnService::class.java).setAction(MediaVpnService.ACTION_DISCONNECT), 0, 2)
        idleUntil {
            // idleFor moves the paused main looper's clock 50 ms on each try, so tasks posted
            // there with a delay can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Both engines must report exit: the first from the reconnect, the second from this
            // disconnect.
            second.exitResult && first.exitResult
        }
        assertTrue(second.fdClosed.get())
        assertFalse(second.process.isAlive)
        assertNull(service.engine)
        assertEquals(ConnectionPhase.DISCONNECTED, phase())
    }

    @Test
    fun stopCodeAndEmptyBalanceEndTheGoal() {
        val stopped = connect(vpn("maintenance"))
        idleUntil { phase() == ConnectionPhase.DISCONNECTED }
        assertEquals("maintenance", MediaVpnService.status.value?.reason)
        assertNull(stopped.engine)

        // Clearing status keeps the next wait from passing on the first service's DISCONNECTED.
        MediaVpnService.status.value = null
        // A zero remaining balance is expected to stop with reason balance_empty and leave no
        // engine.
        val empty = connect(vpn(), remaining = 0)
        idleUntil { phase() == ConnectionPhase.DISCONNECTED }
        assertEquals("balance_empty", MediaVpnService.status.value?.reason)
        assertNull(empty.engine)
    }
}
