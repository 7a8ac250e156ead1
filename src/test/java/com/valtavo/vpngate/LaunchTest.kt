/*
 * Tests the launch path through SplashActivity. On first launch it fetches the country list from
 * the API into the database, selects Automatic (id 0), clears the first-launch flag and opens the
 * intro. Later launches open the intro or the main screen, depending on PHelper's intro flag.
 */
package com.valtavo.vpngate

import android.widget.TextView
import com.zentetro.vpngate.MainActivity
import kotlinx.android.synthetic.main.activity_launch_intro.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LaunchTest : AppTest() {

    @Test
    fun launchStoresCountriesAndOpensIntroFirstThenMainScreen() {
        assertEquals(LaunchIntro::class.java.name, launch().component!!.className)

        val countries = app.databaseHelper.getCountries()
        assertEquals(listOf("Automatic", "United States", "Germany", "Japan"), countries.map { it.name })
        assertEquals("flag_de", countries[2].assetName)
        assertEquals(0, app.databaseHelper.getSelectedCountry()!!.id)
        assertFalse(prefs.isFirstLaunch())

        prefs.setShouldLaunchIntro(false)
        assertEquals(MainActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun launchWithApiDownClosesFirstTimeAndGoesOnWithCountriesStoredBefore() {
        // With the API down on a first launch, the splash shows Network error and finishes without
        // opening a screen. It leaves the first-launch flag set and the country table empty.
        ApiStandIn.down {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            waitUntil { splash.isFinishing }
            assertEquals("Network error", toast())
            assertNull(nextActivity())
        }
        assertTrue(prefs.isFirstLaunch())
        assertTrue(app.databaseHelper.getCountries().isEmpty())

        // After one good launch has stored the countries, a launch with the API down still reaches
        // the intro, so only the very first launch needs the API.
        launch()
        ApiStandIn.down { assertEquals(LaunchIntro::class.java.name, launch().component!!.className) }
    }

    @Test
    fun introGoPremiumOpensPackagesAndUseFreeOpensMainScreen() {
        val intro = start<LaunchIntro>(launch())
        // Go premium opens PackagesActivity, closes the intro and clears the intro flag, so the
        // next launch skips it.
        intro.go_premium.performClick()
        assertEquals(PackagesActivity::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(intro.isFinishing)
        assertFalse(prefs.shouldLaunchIntro())

        prefs.setShouldLaunchIntro(true)
        // With the flag set back on, the intro shows again, and use free clears the flag on its
        // way to the main screen.
        val again = start<LaunchIntro>(launch())
        again.findViewById<TextView>(R.id.use_free).performClick()
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
        assertFalse(prefs.shouldLaunchIntro())
    }
}
