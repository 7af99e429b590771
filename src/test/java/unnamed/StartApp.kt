/*
 * Each step waits with idleUntil for the effect the next one needs: a session or error, the
 * activity started for a result, the recorded service intent, and finally a CONNECTED or FAILED
 * phase. After that the visible text is dumped and both servers are closed.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.artykk.vpn.MainActivity
import com.artykk.vpn.MediaVpnService
import com.artykk.vpn.R
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the program (README): the stub API server on a data file, MainActivity under Robolectric, then the
 * connect control with the engine stand-in, and prints what the screen shows. A route without an endpoint
 * gets a loopback listener that stands in for the VPN server.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // DATA names another data file; the default path is read relative to the working
        // directory.
        val data = JSONObject(File(System.getenv("DATA") ?: "stubs/server/demo.json").readText())
        // Port 0 takes a free port. Nothing accepts on this socket, but its backlog still
        // completes TCP connects.
        val vpnServer = ServerSocket(0)
        val routes = data.optJSONObject("vpn")?.optJSONArray("routes")
        for (i in 0 until (routes?.length() ?: 0)) {
            routes!!.getJSONObject(i).apply { if (!has("endpoint")) put("endpoint", "127.0.0.1:${vpnServer.localPort}") }
        }
        val server = startStub(data)
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("settings", 0).edit().putString("engine_command", "bash stubs/server/engine-standin.sh").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An error also ends this wait, so the run goes on to the connect step even without a
        // session.
        idleUntil { activity.repository.state.value.let { it.session != null || it.error != null } }
        activity.requireViewById<View>(R.id.connect).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records startService, so the service is built from the recorded intent
        // and given one start.
        Robolectric.buildService(MediaVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil { MediaVpnService.status.value?.phase.let { it == ConnectionPhase.CONNECTED || it == ConnectionPhase.FAILED } }
        println("=== ${activity.getString(R.string.app_name)} ===")
        print(activity.window.decorView)
        server.stop()
        vpnServer.close()
    }

    private fun print(view: View) {
        // A hidden view hides its whole subtree. Text views with text print, and view groups
        // recurse in child order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
