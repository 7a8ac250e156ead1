/*
 * Creates the DatabaseHelper once in onCreate, before any screen can read databaseHelper.
 */
package de.blinkt.openvpn.core

import android.app.Application
import com.valtavo.vpngate.Utils.DatabaseHelper

/**
 * The app's Application: it holds the one DatabaseHelper that the screens share.
 */
class VPNGateApplication : Application() {

    lateinit var databaseHelper: DatabaseHelper

    override fun onCreate() {
        super.onCreate()
        databaseHelper = DatabaseHelper(this)
    }
}
