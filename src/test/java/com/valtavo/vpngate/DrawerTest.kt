/*
 * Tests the navigation drawer on the main screen. Its title, sign-in row and e-mail row follow
 * PHelper's login and premium flags once "On Login" is posted on the bus; signing out through a
 * confirmation dialog clears those flags; and each entry starts the intent expected for it.
 */
package com.valtavo.vpngate

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import com.valtavo.vpngate.Utils.TempUtils
import com.zentetro.vpngate.Fragments.DrawerFragment
import com.zentetro.vpngate.MainActivity
import kotlinx.android.synthetic.main.fragment_drawer.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class DrawerTest : AppTest() {

    private fun mainScreen(): Pair<MainActivity, DrawerFragment> {
        // With the intro flag off, launch() returns MainActivity's intent instead of the intro's.
        prefs.setShouldLaunchIntro(false)
        val main = start<MainActivity>(launch())
        return Pair(main, main.supportFragmentManager.findFragmentById(R.id.drawer_fragment) as DrawerFragment)
    }

    @Test
    fun drawerFollowsLoginAndPremiumAndSignsOut() {
        val (main, drawer) = mainScreen()
        assertEquals("VPN Gate", drawer.nav_title.text)
        assertEquals(View.VISIBLE, drawer.sign_in.visibility)
        assertEquals(View.GONE, drawer.emailLayoutContainer.visibility)
        // Sign in only starts LoginActivity; nextActivity removes that intent from the queue, so
        // later checks see only newer starts.
        drawer.sign_in.performClick()
        assertEquals(LoginActivity::class.java.name, nextActivity()!!.component!!.className)

        prefs.setEmail("cy@mail.example")
        prefs.setLogin(true)
        prefs.setPremium(true)
        // Setting the prefs alone is not what the checks rely on; this post makes the drawer and
        // the menu re-read them. Otto delivers it on this thread before post returns, so no
        // waiting is needed.
        TempUtils.bus.post("On Login")
        assertEquals("VPN Gate Premium", drawer.nav_title.text)
        assertEquals("cy@mail.example", drawer.email_textview.text)
        assertEquals(View.GONE, drawer.sign_in.visibility)
        assertEquals(View.GONE, drawer.go_premium.visibility)
        assertEquals("Live chat", main.menu!!.getItem(0).title)

        // Sign out opens a confirmation dialog, and only its positive button clears the flags;
        // nextFrame then runs what the click posted to the main looper.
        drawer.sign_out.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        nextFrame()
        assertFalse(prefs.isLogin())
        assertFalse(prefs.isPremium())
        assertEquals("VPN Gate", drawer.nav_title.text)
        assertEquals(View.VISIBLE, drawer.sign_in.visibility)
        assertEquals(View.VISIBLE, drawer.go_premium.visibility)
        assertEquals("Go Premium", main.menu!!.getItem(0).title)
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val (_, drawer) = mainScreen()
        drawer.go_premium.performClick()
        assertEquals(PackagesActivity::class.java.name, nextActivity()!!.component!!.className)

        drawer.contact_us.performClick()
        // Contact opens a mailto intent carrying a Feedback subject.
        val mail = nextActivity()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mail.example?subject=Feedback", mail.dataString)

        drawer.share_vpn.performClick()
        // Share is wrapped in a chooser; the real intent sits in EXTRA_INTENT, and its text ends
        // with the app's package id.
        val chooser = nextActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=com.valtavo.vpngate"))

        // FAQ and About both open the same address in a browser.
        for (entry in listOf(drawer.faq, drawer.about_us)) {
            entry.performClick()
            val browser = nextActivity()!!
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals("http://helpdesk.example/", browser.dataString)
        }
    }
}
