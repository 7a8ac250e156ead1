/*
 * Shared base for the app's Robolectric tests. ApiStandIn starts a python3 process running
 * stubs/api/server.py, takes the first line it prints as the API URL, publishes it as the
 * vpngate.api.url system property and collects every later line for tests to search. Before each
 * test AppTest resets the static bus and VPN status and pauses frame callbacks. Its helpers drive
 * the main looper in 20 ms steps until a background answer shows up, read the next started
 * activity and the latest toast, and start screens from intents.
 */
package com.valtavo.vpngate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.squareup.otto.Bus
import com.valtavo.vpngate.Utils.PHelper
import com.valtavo.vpngate.Utils.TempUtils
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VPNGateApplication
import de.blinkt.openvpn.core.VpnStatus
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/** The API stand-in (stubs/api/server.py), started once for the test JVM; ApiUtils is pointed at it. */
object ApiStandIn {
    /** What the stand-in printed after its URL: logged events and verification e-mails. */
    val output = CopyOnWriteArrayList<String>()
    private lateinit var process: Process
    /**
     * Zero on the first start; start() then keeps the port from the printed URL, so a restart
     * after down() passes the same port and the URL already in the system property still applies.
     */
    private var port = 0

    init {
        start()
        // The object's init runs on first access, so the process starts once per JVM and is
        // destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    private fun start() {
        process = ProcessBuilder("python3", "stubs/api/server.py", port.toString()).redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader()
        // Blocks until the process prints its first line; if it exits before that, readLine gives
        // null and building the URI fails.
        val url = lines.readLine()
        port = URI(url).port
        System.setProperty("vpngate.api.url", url)
        // A daemon thread drains the remaining lines into output and never keeps the JVM alive.
        thread(isDaemon = true) { lines.forEachLine { output.add(it) } }
    }

    /** Runs block while the API is unreachable, then brings it back on the same port. */
    fun down(block: () -> Unit) {
        process.destroy()
        // Waiting for the exit means block runs only once the old process is gone; the finally
        // restarts it even when block throws.
        process.waitFor()
        try {
            block()
        } finally {
            start()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: VPNGateApplication get() = RuntimeEnvironment.getApplication() as VPNGateApplication
    val prefs: PHelper get() = PHelper(app)

    @Before
    fun resetSharedState() {
        ApiStandIn.output // started before ApiUtils first reads its URL
        // The bus and the VPN status are static: what earlier tests' screens left there goes.
        TempUtils.bus = Bus()
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        // Frames come only as the clock moves, or the main screen's endless pulse animation never
        // lets the looper go idle.
        ShadowChoreographer.setPaused(true)
    }

    /** Runs the main looper until [what] gives a value, as the app's background answers arrive. */
    fun <T : Any> waitFor(what: () -> T?): T {
        // Ten seconds in all; each round moves the looper 20 ms, checks, then sleeps 10 ms of real
        // time so background threads can answer. On timeout check throws IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            nextFrame()
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * With the choreographer paused, advancing the looper clock is what delivers frames and due
     * posted tasks.
     */
    fun nextFrame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Maps false to null, because waitFor only returns on a non-null value.
     */
    fun waitUntil(condition: () -> Boolean) = waitFor { if (condition()) true else null }

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Starts the screen that [intent] names, as Android would. */
    fun <A : Activity> start(intent: Intent): A {
        // The class comes from the intent's component, so an intent returned by launch() starts
        // whichever screen the app chose.
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<A>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        nextFrame()
        return activity
    }

    /** Runs the launcher screen until it opens the next one, and gives that one's intent. */
    fun launch(): Intent {
        // SplashActivity opens its next screen only after a background answer, so waitFor polls
        // until one is started.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return waitFor { nextActivity() }
    }
}
