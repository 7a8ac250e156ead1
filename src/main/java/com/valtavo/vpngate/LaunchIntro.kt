/*
 * Shows a one-time choice screen where both buttons turn off the intro flag in PHelper and open
 * either the package list or the main screen. Each then finishes this activity, so Back does not
 * return to it.
 */
package com.valtavo.vpngate

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.zentetro.vpngate.MainActivity
import com.zentetro.vpngate.Utils.ButtonPrimary
import com.valtavo.vpngate.Utils.PHelper

class LaunchIntro : AppCompatActivity() {

    var pHelper: PHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_intro)

        pHelper = PHelper(this)

        findViewById<ButtonPrimary>(R.id.go_premium).setOnClickListener {
            pHelper!!.setShouldLaunchIntro(false)
            startActivity(Intent(this, PackagesActivity::class.java))
            // Finishing after the launch removes the intro from the back stack.
            finish()
        }

        findViewById<TextView>(R.id.use_free).setOnClickListener {
            pHelper!!.setShouldLaunchIntro(false)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
