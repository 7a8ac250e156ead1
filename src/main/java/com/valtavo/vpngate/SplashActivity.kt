/*
 * Shows a splash screen while the country list loads, saves that list, then opens the next screen.
 * onCreate starts the load with this activity as listener, and exactly one of the two callbacks
 * should follow. On success, an "Automatic" entry and each fetched country are stored without
 * duplicates, and the first-launch flag is cleared. On error, the app goes on with earlier data
 * unless this is the first launch.
 */
package com.valtavo.vpngate

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.zentetro.vpngate.MainActivity
import com.google.android.gms.ads.MobileAds
import com.valtavo.vpngate.Api.ApiUtils
import com.valtavo.vpngate.Api.CountriesResponseListener
import com.valtavo.vpngate.Models.Country
import com.valtavo.vpngate.Utils.DatabaseHelper
import com.valtavo.vpngate.Utils.PHelper
import de.blinkt.openvpn.core.VPNGateApplication

class SplashActivity : AppCompatActivity(), CountriesResponseListener {
    var mDBHelper: DatabaseHelper? = null
    var pHelper: PHelper? = null

    val apiUtils = ApiUtils()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        mDBHelper =
            (application as VPNGateApplication).databaseHelper
        pHelper = PHelper(this)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        apiUtils.loadCountries(this)
    }

    override fun onCountriesLoaded(countries: ArrayList<Country>) {
        // Stored first with id 0; addIfNotExist keeps repeated launches from adding it again.
        mDBHelper?.addIfNotExist(
            Country().setData(0, "Automatic", "ic_server_automatic_1", true)
        )
        // Cleared only after a successful load, which is what lets a later network error skip
        // ahead.
        pHelper!!.setFirstLaunch(false)
        for (country in countries) {
            mDBHelper?.addIfNotExist(country)
        }

        startNextActivity()
    }

    override fun onServerLoadingError(error: Exception) {
        error.printStackTrace()
        // Countries stored on an earlier launch are enough to go on; a first launch has none.
        if (!pHelper!!.isFirstLaunch()) {
            startNextActivity()
        } else {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun startNextActivity() {
        if (pHelper!!.shouldLaunchIntro()) startActivity(
            Intent(this, LaunchIntro::class.java)
        ) else {
            startActivity(Intent(this, MainActivity::class.java))
        }
        // Closing the splash means Back from the next screen does not return here.
        finish()
    }

    private fun setStrictMode() {
    }
}
