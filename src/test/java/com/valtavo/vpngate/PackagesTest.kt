/*
 * Tests PackagesActivity, which loads packages from the API into rows and buys them through
 * BillingClient. offerForTest and payNextPurchaseForTest decide the store's answer. A paid
 * purchase saves premium, package id, token and duration, then moves to login; a cancelled one
 * saves nothing and stays.
 */
package com.valtavo.vpngate

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

class PackagesTest : AppTest() {

    private fun packagesScreen(): Pair<PackagesActivity, LinearLayout> {
        val screen = Robolectric.buildActivity(PackagesActivity::class.java).setup().get()
        val container = screen.findViewById<LinearLayout>(R.id.package_container)
        // The two rows are the packages the API serves; they appear only after the background
        // load.
        waitUntil { container.childCount == 2 }
        return Pair(screen, container)
    }

    @Test
    fun listsPackagesAndPaidPurchaseSavesPremiumAndOpensLogin() {
        val (screen, container) = packagesScreen()
        val monthly = container.getChildAt(0)
        val yearly = container.getChildAt(1)
        assertEquals("Monthly", monthly.findViewById<TextView>(R.id.package_name).text)
        assertEquals("$4.99", monthly.findViewById<TextView>(R.id.price).text)
        assertEquals(View.GONE, monthly.findViewById<TextView>(R.id.tag).visibility)
        // Only the yearly row shows a tag, carrying its saving text.
        assertEquals("Save 33%", yearly.findViewById<TextView>(R.id.tag).text)
        assertEquals(View.VISIBLE, yearly.findViewById<TextView>(R.id.tag).visibility)

        // The SKU must be offered or no details come back; the paid token makes the next flow
        // succeed.
        BillingClient.offerForTest("premium_yearly", "P1Y")
        BillingClient.payNextPurchaseForTest("token-1")
        yearly.performClick()

        assertTrue(prefs.isPremium())
        assertEquals("2", prefs.getPackageId())
        assertEquals("token-1", prefs.getPurchaseToken())
        // 365 matches TempUtils.durationInDays for the offered period P1Y.
        assertEquals(365, prefs.getDuration())
        assertEquals(LoginActivity::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun apiDownEndsLoadingAndSaysSo() {
        ApiStandIn.down {
            val screen = Robolectric.buildActivity(PackagesActivity::class.java).setup().get()
            waitUntil { toast() == "Network error" }
            // A failed load hides the progress bar as well as showing the toast.
            assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
        }
    }

    @Test
    fun unpaidPurchaseIsCancelledAndSavesNothing() {
        val (screen, container) = packagesScreen()
        // Offered but not paid, so the flow reports USER_CANCELED.
        BillingClient.offerForTest("premium_monthly", "P1M")
        container.getChildAt(0).performClick()

        assertEquals("Cancelled", toast())
        assertFalse(prefs.isPremium())
        assertNull(prefs.getPurchaseToken())
        assertNull(nextActivity())
        assertFalse(screen.isFinishing)
    }
}
