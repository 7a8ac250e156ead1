/*
 * Checks rules below the screens: event logging reaches the API, DatabaseHelper inserts only
 * missing rows and selects the enabled country, PHelper.logout resets some flags, and
 * TempUtils.durationInDays reads period strings.
 */
package com.valtavo.vpngate

import com.valtavo.vpngate.Api.ApiUtils
import com.valtavo.vpngate.Models.Country
import com.valtavo.vpngate.Utils.TempUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest : AppTest() {

    @Test
    fun logEventReportsToApi() {
        ApiUtils().logEvent(21, 2)
        // The server prints each logged event as a line, here server 21 with status 2.
        waitUntil { ApiStandIn.output.contains("event: server 21 status 2") }
    }

    @Test
    fun databaseKeepsExistingRowsAndSelectsEnabledCountry() {
        val db = app.databaseHelper
        assertNull(db.getSelectedCountry())

        db.addIfNotExist(Country().setData(2, "Germany", "flag_de", false))
        // Same id 2 again, so the existing row stays as it was, and the new name and enabled flag
        // are dropped.
        db.addIfNotExist(Country().setData(2, "Deutschland", "flag_xx", true))
        assertEquals(1, db.getCountries().size)
        assertEquals("Germany", db.getCountries()[0].name)
        // The stored row is disabled, so nothing is selected yet.
        assertNull(db.getSelectedCountry())

        // Only the enabled flag is taken from the argument, by id; the stored name stays Germany.
        db.updateCountry(Country().setData(2, "ignored", "ignored", true))
        assertEquals("Germany", db.getSelectedCountry()!!.name)
    }

    @Test
    fun logoutKeepsFirstLaunchAndIntroFlags() {
        prefs.setFirstLaunch(false)
        prefs.setShouldLaunchIntro(false)
        prefs.setEmail("dee@mail.example")
        prefs.setLogin(true)
        prefs.setPremium(true)
        prefs.setDuration(30)

        prefs.logout()
        assertFalse(prefs.isFirstLaunch())
        assertFalse(prefs.shouldLaunchIntro())
        assertNull(prefs.getEmail())
        assertFalse(prefs.isLogin())
        assertFalse(prefs.isPremium())
        // Duration goes back to 0 with the login state, while the two launch flags survive.
        assertEquals(0, prefs.getDuration())
    }

    @Test
    fun durationInDaysReadsCountAndUnit() {
        assertEquals(365, TempUtils.durationInDays("P1Y"))
        assertEquals(90, TempUtils.durationInDays("P3M"))
        assertEquals(14, TempUtils.durationInDays("P2W"))
        // Days come as count times unit: P1Y is 1×365, P3M is 3×30 = 90, P2W is 2×7 = 14; a D unit
        // gives 0.
        assertEquals(0, TempUtils.durationInDays("P5D"))
    }
}
