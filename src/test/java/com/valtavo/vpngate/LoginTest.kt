/*
 * Tests the e-mail login round trip. LoginActivity sends the address, the API server prints a
 * verification link, and opening that link resolves through the manifest to LoginConfirmation.
 * LoginConfirmation sets login and premium, posts "On Login" on the bus, shows a toast and opens
 * the main screen.
 */
package com.valtavo.vpngate

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.squareup.otto.Subscribe
import com.valtavo.vpngate.Utils.TempUtils
import com.zentetro.vpngate.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {

    private fun sendEmail(email: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<View>(R.id.send).performClick()
        return login
    }

    @Test
    fun emailGetsVerificationLinkThatLogsIn() {
        // A saved package id is sent with the login as package_id.
        prefs.setPackageId("2")
        sendEmail("bob@mail.example")
        waitUntil { toast() == "A verification link was sent to bob@mail.example" }
        // The link is taken from the latest matching line of ApiStandIn's output, as the text
        // after its first ": ".
        val link = ApiStandIn.output.last { it.startsWith("verification e-mail to bob@mail.example: ") }.substringAfter(": ")

        val posted = ArrayList<String>()
        // Registered only after the e-mail was sent, so only posts made while confirming are
        // caught; Otto matches the @Subscribe method by its String parameter.
        TempUtils.bus.register(object {
            @Subscribe
            fun on(action: String) {
                posted.add(action)
            }
        })
        // The link opens the screen that the manifest's filter names for it.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo
        val confirmation = start<LoginConfirmation>(view.setClassName(target.packageName, target.name))

        assertTrue(prefs.isLogin())
        assertTrue(prefs.isPremium())
        assertEquals(listOf("On Login"), posted)
        assertEquals("Account verified successfully", toast())
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(confirmation.isFinishing)

        // The package bought before the first login comes back with a later one.
        prefs.logout()
        sendEmail("bob@mail.example")
        waitUntil { prefs.getPackageId() == "2" }
    }

    @Test
    fun emptyOrInvalidEmailIsRefused() {
        // An empty entry is refused on the device before any request: the toast is already there
        // and no e-mail was stored.
        sendEmail("")
        assertEquals("Please enter your e-mail", toast())
        assertNull(prefs.getEmail())

        // A non-empty but malformed address does go out, and the refusal is the API's error text,
        // so the test waits for it.
        sendEmail("not-an-email")
        waitUntil { toast() == "That is not a valid e-mail address." }
    }

    @Test
    fun linkWithoutStoredEmailFailsVerification() {
        // The same kind of verified link fails when no e-mail is stored, yet the screen still goes
        // on to the main screen.
        start<LoginConfirmation>(Intent(Intent.ACTION_VIEW, Uri.parse("vpngate://login?verified=true"))
            .setClass(app, LoginConfirmation::class.java))

        assertEquals("Verification unsuccessful. Please try again.", toast())
        assertFalse(prefs.isLogin())
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }
}
