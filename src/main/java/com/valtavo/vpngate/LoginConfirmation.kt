/*
 * Handles an incoming VIEW link that carries a "verified" query parameter. If an email is already
 * stored, it records the login state and the premium flag in PHelper and posts a login event on
 * the shared bus. In every case it forwards to MainActivity and finishes, so this screen never
 * shows a UI of its own.
 */
package com.valtavo.vpngate

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.zentetro.vpngate.MainActivity
import com.valtavo.vpngate.Utils.PHelper
import com.valtavo.vpngate.Utils.TempUtils

class LoginConfirmation : AppCompatActivity() {

    var pHelper: PHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pHelper = PHelper(this)

        if (Intent.ACTION_VIEW == intent.action) {
            val verified = intent.data.getQueryParameter("verified")
            // parseBoolean gives true only for "true" in any letter case, so a missing or
            // different value stores the login as false.
            val boolVerified = java.lang.Boolean.parseBoolean(verified)
            if (pHelper!!.getEmail() != null) {
                // set the user as logged in
                pHelper!!.setLogin(boolVerified)
                pHelper!!.setPremium(true)

                TempUtils.bus.post("On Login")

                Toast.makeText(this, "Account verified successfully", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Verification unsuccessful. Please try again.", Toast.LENGTH_SHORT).show()
            }
        }

        val mainIntent = Intent(this, MainActivity::class.java)
        startActivity(mainIntent)
        finish()
    }
}
