/*
 * Tests MainActivity's country choice, connect button, VPN permission and ads against the
 * countries and servers the API server serves. startTunnel grants the permission request and runs
 * OpenVPNService with the intent the screen started, as Android would. chooseCountry opens
 * CountriesDialog, checks that only the shown country is ticked and taps a row. Connection results
 * arrive as custom-view toasts, read through connectionToast. The status text and the button label
 * follow VpnStatus, which a test sets directly when it needs an in-between state.
 */
package com.valtavo.vpngate

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valtavo.vpngate.Models.Server
import com.valtavo.vpngate.Utils.TempUtils
import com.zentetro.vpngate.MainActivity
import com.zentetro.vpngate.Utils.CountriesDialog
import com.zopim.android.sdk.prechat.ZopimChatActivity
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {

    private fun mainScreen(premium: Boolean = false): MainActivity {
        prefs.setShouldLaunchIntro(false)
        prefs.setPremium(premium)
        val main = start<MainActivity>(launch())
        // Cleared so that nextStartedService later gives only services started after the screen is
        // up, such as the tunnel.
        shadowOf(app).clearStartedServices()
        return main
    }

    /** The user grants the VPN permission, and Android starts the tunnel service the screen asks for. */
    private fun startTunnel(main: MainActivity): String {
        // waitFor is needed because the screen may first fetch a server from the API before asking
        // for permission; RESULT_OK then makes it start the tunnel service.
        shadowOf(main).receiveResult(waitFor { permissionRequest(main) }.intent, Activity.RESULT_OK, null)
        val tunnel = shadowOf(app).nextStartedService
        // Runs the service's create and start, after which the callers expect the status to read
        // Connected.
        Robolectric.buildService(OpenVPNService::class.java, tunnel).create().startCommand(0, 1)
        // EXTRA_SERVER holds the chosen server as host and port, which the callers compare.
        return tunnel.getStringExtra(OpenVPNService.EXTRA_SERVER)!!
    }

    /** The VPN permission request, passing over the screens started without asking a result. */
    private fun permissionRequest(main: MainActivity) =
        generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.requestCode != -1 }

    private fun chooseCountry(main: MainActivity, name: String) {
        main.countries.performClick()
        val dialog = ShadowDialog.getLatestDialog() as CountriesDialog
        val list = dialog.findViewById<RecyclerView>(R.id.countriesRecyclerView)!!
        // The rows appear only after later looper passes, so the test waits for all four countries
        // stored by the launch.
        waitUntil { list.childCount == 4 }
        val rows = (0 until 4).map { list.getChildAt(it) }
        // The tick icon marks the selected row, and exactly one row, the country shown on the
        // screen, must carry it.
        val ticked = rows.filter { shadowOf(it.findViewById<ImageView>(R.id.selection).drawable).createdFromResId == R.drawable.ic_tick }
        assertEquals(listOf(main.country_name.text), ticked.map { it.findViewById<TextView>(R.id.name).text })
        rows.first { it.findViewById<TextView>(R.id.name).text == name }.performClick()
        // Tapping a row both selects the country and closes the dialog.
        assertFalse(dialog.isShowing)
    }

    /** The text of the latest connection toast, a custom view. */
    private fun connectionToast() =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()

    @Test
    fun freeUserSeesCountryDisconnectedAdsAndPremiumEntries() {
        val main = mainScreen()
        assertEquals("Automatic", main.country_name.text)
        assertEquals(R.drawable.ic_server_automatic_1, shadowOf(main.country_img.drawable).createdFromResId)
        assertEquals("Disconnected", main.status.text)
        assertEquals("Connect Now", main.connectBtn.text)
        assertEquals(View.VISIBLE, main.remove_ads.visibility)
        assertEquals(View.VISIBLE, main.adView.visibility)

        main.subscribe.performClick()
        assertEquals(PackagesActivity::class.java.name, nextActivity()!!.component!!.className)
        val menuItem = main.menu!!.getItem(0)
        assertEquals("Go Premium", menuItem.title)
        shadowOf(main).clickMenuItem(R.id.action_settings)
        assertEquals(PackagesActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun premiumUserHasNoAdsAndOpensLiveChat() {
        prefs.setEmail("ann@mail.example")
        prefs.setPackageId("2")
        val main = mainScreen(premium = true)
        assertEquals(View.GONE, main.remove_ads.visibility)
        assertEquals(View.GONE, main.adView.visibility)
        assertEquals("Live chat", main.menu!!.getItem(0).title)

        shadowOf(main).clickMenuItem(R.id.action_settings)
        val chat = start<ZopimChatActivity>(nextActivity()!!)
        val text = (shadowOf(chat).contentView as TextView).text.toString()
        assertEquals("Live chat\nann\nann@mail.example\n2", text)
    }

    @Test
    fun choosingCountrySelectsItAndConnectsToItsServer() {
        val main = mainScreen()
        chooseCountry(main, "Germany")

        // The choice leaves only that country enabled in the database, which is the flag
        // getSelectedCountry reads.
        assertEquals(listOf("Germany"), app.databaseHelper.getCountries().filter { it.enabled }.map { it.name })
        assertEquals("Germany", main.country_name.text)
        startTunnel(main)
        // 21 is the id of the server the API gives for the chosen country.
        assertEquals(21, main.currentServer!!.id)
        assertEquals("Connected", main.status.text)
        assertEquals("Disconnect", main.connectBtn.text)
    }

    @Test
    fun countryWithOnlyPremiumServerHasNoneForFreeUser() {
        val main = mainScreen()
        // The first connect uses Automatic and gets the first server; the second click disconnects
        // before the country changes.
        main.connectBtn.performClick()
        assertEquals("us1.vpn.example:1194", startTunnel(main))
        main.connectBtn.performClick()
        chooseCountry(main, "Japan")

        // Japan's only server is premium, so a free user gets this toast, the status stays
        // Disconnected and no tunnel service starts.
        waitUntil { connectionToast() == "No server available at this time." }
        assertEquals("Disconnected", main.status.text)
        assertNull(shadowOf(app).nextStartedService)

        // Connect Now looks in Japan again, not in the country or on the server used before.
        ShadowToast.reset()
        main.connectBtn.performClick()
        waitUntil { connectionToast() == "No server available at this time." }
        // permissionRequest skips starts made without a result (request code -1), so null means
        // the screen asked for no VPN permission.
        assertNull(permissionRequest(main))

        prefs.setPremium(true)
        chooseCountry(main, "Japan")
        startTunnel(main)
        // Now premium, the same country gives its premium server, id 31.
        assertEquals(31, main.currentServer!!.id)

        // A country connected before gets the server found now, not the one its first profile had.
        chooseCountry(main, "Automatic")
        // For the free user Automatic gave the port 1194 server; now it gives the premium one on
        // port 443.
        assertEquals("us2.vpn.example:443", startTunnel(main))
    }

    @Test
    fun connectButtonConnectsAndDisconnects() {
        val main = mainScreen()
        // When the API cannot be reached for a server, the click ends in a Network error toast and
        // the status stays Disconnected.
        ApiStandIn.down {
            main.connectBtn.performClick()
            waitUntil { connectionToast() == "Network error" }
        }
        assertEquals("Disconnected", main.status.text)

        main.connectBtn.performClick()
        // Connecting shows right after the click, before the permission is granted or the tunnel
        // starts.
        assertEquals("Connecting", main.status.text)
        startTunnel(main)
        assertEquals("Connected", main.status.text)

        main.connectBtn.performClick()
        waitUntil { main.status.text == "Disconnected" }

        // A second connect uses the server it has, without asking the API first.
        main.connectBtn.performClick()
        // No waitFor here: with a server already held, the permission request is there as soon as
        // the click returns.
        shadowOf(main).receiveResult(permissionRequest(main)!!.intent, Activity.RESULT_OK, null)

        // While the tunnel is still connecting the button reads Disconnect, and stops it.
        Robolectric.buildService(OpenVPNService::class.java, shadowOf(app).nextStartedService).create()
        // Set by hand to an in-progress level, so the button's label can be checked in that state.
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
        assertEquals("Disconnect", main.connectBtn.text)
        main.connectBtn.performClick()
        waitUntil { main.status.text == "Disconnected" }
        // Stopping while connecting makes no new permission request.
        assertNull(permissionRequest(main))
    }

    @Test
    fun closedDialogAndScreenLeaveTheBus() {
        prefs.setShouldLaunchIntro(false)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch()).setup()
        screen.get().countries.performClick()
        val dialog = ShadowDialog.getLatestDialog() as CountriesDialog
        dialog.cancel()
        // Otto throws IllegalArgumentException when unregistering an object that is not
        // registered, so this shows that cancelling the dialog took it off the bus.
        assertThrows(IllegalArgumentException::class.java) { TempUtils.bus.unregister(dialog) }

        screen.pause().stop().destroy()
        // A fresh screen's choice must give exactly one toast; the destroyed screen must not react
        // to it as well.
        chooseCountry(mainScreen(), "Germany")
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun configThatDoesNotParseFetchesAnotherServer() {
        val main = mainScreen()
        // Server 99 holds a config that does not parse; connecting then fetches another server (id
        // 11) and still connects.
        main.currentServer = Server(99, "client\n<ca>\n")
        main.connectBtn.performClick()
        startTunnel(main)
        assertEquals(11, main.currentServer!!.id)
        assertEquals("Connected", main.status.text)
    }

    @Test
    fun refusedVpnPermissionClosesScreen() {
        val main = mainScreen()
        main.connectBtn.performClick()
        // Refusing the permission closes the screen and starts no tunnel.
        shadowOf(main).receiveResult(waitFor { permissionRequest(main) }.intent, Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }
}
