/*
 * Runs the main screen of a VPN client: it shows the selected country, asks ApiUtils for a server
 * in that country, parses the returned config text into an OpenVPN profile and starts it once the
 * system VPN permission is granted. The country comes from the database in onCreate or from an
 * Otto bus event, and then flows through onCountrySelected, getAvailableServer, onServerLoaded,
 * loadProfile, launchVPN and onActivityResult into VPNLaunchHelper. VpnStatus sends connection
 * levels to updateState, which redraws the button, ring and status dot and sets isConnected, the
 * flag that changeStatus and onServerLoaded read. A running tunnel is stopped by the "stop_self"
 * broadcast. PHelper's premium flag decides which ads load, which server tier is requested and
 * what the first menu item opens.
 */
package com.zentetro.vpngate

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import android.widget.Toast

import com.zentetro.vpngate.Utils.CountriesDialog
import com.zentetro.vpngate.Utils.ResizeAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.squareup.otto.Subscribe
import com.valtavo.vpngate.Api.ApiUtils
import com.valtavo.vpngate.Api.AvailableServerResponseListener
import com.valtavo.vpngate.Models.Country
import com.valtavo.vpngate.Models.Server
import com.valtavo.vpngate.PackagesActivity
import com.valtavo.vpngate.R
import com.valtavo.vpngate.Utils.DatabaseHelper
import com.valtavo.vpngate.Utils.PHelper
import com.valtavo.vpngate.Utils.TempUtils
import com.zopim.android.sdk.api.ZopimChat
import com.zopim.android.sdk.model.VisitorInfo
import com.zopim.android.sdk.prechat.ZopimChatActivity

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNGateApplication
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus

import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.UUID

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
        VpnStatus.StateListener, AvailableServerResponseListener {

    val TAG = MainActivity::class.java.simpleName

    // Request code for the system VPN consent screen; launchVPN passes it and onActivityResult
    // only acts on this code.
    private val START_VPN_PROFILE = 70

    // Holds the profile most recently parsed by loadProfile; onActivityResult replaces it with the
    // instance ProfileManager returns before starting it.
    var vpnProfile: VpnProfile? = null

    lateinit var mInterstitialAd: InterstitialAd


    // Only updateState writes this flag, so it follows the last level VpnStatus reported and not
    // the state of any button press.
    var isConnected: Boolean = false
    var currentCountry: Country? = null
    // True until the first onCountrySelected call, so the call made from onCreate only shows the
    // stored country and does not start a server lookup.
    var mainActLaunch: Boolean = true

    var pHelper: PHelper? = null
    var apiUtils = ApiUtils()

    // The country name that loadProfile gives to the next parsed profile.
    var vpnProfileName = ""
    // The last server found by onServerLoaded; changeStatus reuses its config instead of asking
    // the API again, and a failed lookup sets it to null.
    var currentServer: Server? = null

    var mDBHelper: DatabaseHelper? = null
    var pm: ProfileManager? = null
    var uuid: UUID? = null

    var netstatReceiver: NetstatReceiver? = null
    // Set while the activity is bound to OpenVPNService, between onResume and onPause, and null
    // otherwise.
    var mService: IOpenVPNServiceInternal? = null
    var mainHandler: Handler? = null

    // Views from activity_main are only usable after setContentView, so every view step follows
    // it. The database helper comes from the application object, and the stored country must be
    // non-null because onCountrySelected dereferences it with !!.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(com.valtavo.vpngate.alpha.R.id.toolbar)
        setSupportActionBar(toolbar)

        pHelper = PHelper(this)
        mDBHelper = (application as VPNGateApplication).databaseHelper

        currentCountry = mDBHelper!!.getSelectedCountry()

        mainHandler = Handler(Looper.getMainLooper())

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        // Registration lets the @Subscribe methods below receive Country and String events;
        // onDestroy unregisters it.
        TempUtils.bus.register(this)

        innerGo?.startAnimation(ResizeAnimation(innerGo))

        countries.setOnClickListener {
            CountriesDialog(this).show()
        }

        // Because mainActLaunch is still true here, this only fills in the flag and name and shows
        // the Connecting look, then clears the flag.
        onCountrySelected(currentCountry)
        VpnStatus.addStateListener(this)

        subscribe.setOnClickListener {
            startActivity(Intent(this, PackagesActivity::class.java))
        }

        // Premium users get no banner request and the remove-ads view is hidden; everyone else
        // gets a banner ad request.
        if (pHelper!!.isPremium()) {
            remove_ads.visibility = View.GONE
        } else {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
        // The interstitial is only created here; changeStatus and onCountrySelected load it for
        // non-premium users and show it once it has loaded.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"


    }

    // An open drawer is closed first, so Back leaves the activity only when the drawer is already
    // shut.
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    // Stays null until onCreateOptionsMenu runs; updateNavigation uses it with !!, so it must not
    // run before the menu exists.
    var menu: Menu? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        this.menu = menu
        // Sets the first item's icon and title for the current premium state as soon as the menu
        // exists.
        updateNavigation("")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The first menu item opens live chat for premium users and the packages screen for
        // everyone else, matching the title updateNavigation gave it.
        if (id == R.id.action_settings) {
            if (pHelper!!.isPremium()) {
                ZopimChat.setVisitorInfo(VisitorInfo.Builder()
                        .name(pHelper!!.getEmail()!!.split("@")[0])
                        .email(pHelper!!.getEmail())
                        .note(pHelper!!.getPackageId().toString())
                        .build())

                startActivity(Intent(this, ZopimChatActivity::class.java))
            } else {
                startActivity(Intent(this, PackagesActivity::class.java))

            }
        }

        return true
    }

    // Every drawer item only closes the drawer; the selected item is not read.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    // Handler for the main connect button: it stops a running or starting tunnel, or else starts
    // one from the cached server or from a new lookup.
    fun changeStatus(view: View?) {
        // The button reads Disconnect while connecting too, and then stops the tunnel being set up.
        if (isConnected || connectBtn.text.toString() == "Disconnect") {
            ProfileManager.setConntectedVpnProfileDisconnected(this)
            val stopVPN = Intent("stop_self")
            this.sendBroadcast(stopVPN)
        } else {
            // The Connecting look is shown at once, before any profile is parsed or permission is
            // asked.
            updateState("", "", 0, ConnectionStatus.LEVEL_START)
            // With no cached server, or a config that fails to parse, onCountrySelected runs
            // again, and because mainActLaunch is false by now it starts a fresh server lookup.
            if (currentServer != null) {
                if (loadProfile(currentServer!!.configData)) {
                    launchVPN()
                } else {
                    onCountrySelected(currentCountry)
                }
            } else {
                onCountrySelected(currentCountry)
            }
        }

        // Any press by a non-premium user, connect or disconnect, requests an interstitial that is
        // shown as soon as it loads.
        if (!pHelper!!.isPremium()) {
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd.loadAd(adRequest)
            mInterstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    mInterstitialAd.show()
                }
            }
        }
    }

    // VpnService.prepare returns an Intent only while this app still needs the user's VPN consent;
    // a null result means consent was already given.
    fun launchVPN() {
        val intent = VpnService.prepare(this)

        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
            try {
                // The consent result arrives in onActivityResult with START_VPN_PROFILE; a device
                // with no consent screen only gets an error logged.
                startActivityForResult(intent, START_VPN_PROFILE)
            } catch (ane: ActivityNotFoundException) {
                VpnStatus.logError(R.string.no_vpn_support_image)
            }

        } else {
            // Calls the result handler directly with RESULT_OK, so both paths start the tunnel
            // through the same code.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
        }
    }


    // Returns false when the config cannot be parsed. The profile is added and the profile list
    // saved so that ProfileManager.get can find it by its UUID after the permission step.
    fun loadProfile(config: String): Boolean {
        pm = ProfileManager.getInstance(this)
        val bais = ByteArrayInputStream(config.toByteArray())
        val cp = ConfigParser()
        try {
            cp.parseConfig(InputStreamReader(bais))
            // Any exception from parsing or converting goes to the catch block, so a bad config
            // never reaches addProfile.
            vpnProfile = cp.convertProfile()
            // The profile is named after the selected country.
            vpnProfile?.mName = vpnProfileName
            uuid = UUID.randomUUID()
            pm?.addProfile(vpnProfile)
            pm?.saveProfile(this, vpnProfile)
            pm?.saveProfileList(this)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }


    // The netstat receiver exists only between onStart and onStop, where it is unregistered.
    override fun onStart() {
        super.onStart()
        this.netstatReceiver = NetstatReceiver()
        val filter = IntentFilter()
        filter.addAction("netstat_action")
        this.registerReceiver(netstatReceiver, filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int,
                                  data: Intent?) {
        // Results for any other request code are ignored. RESULT_OK starts the saved profile;
        // RESULT_CANCELED marks the state as not connected and closes the activity.
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // The profile is looked up by the UUID of the one loadProfile saved just before
                // launch; by name it could be an older profile of the same country.
                vpnProfile = ProfileManager.get(this, vpnProfile?.uuidString)

                ProfileManager.updateLRU(this, vpnProfile)

                // Start VPN
                VPNLaunchHelper.startOpenVpn(vpnProfile, this.baseContext)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User does not want us to start, so we just vanish
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED)

                // On Android 7.0 and later an extra warning is logged when consent is refused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    VpnStatus.logError(R.string.nought_alwayson_warning)
                }

                finish()
            }

        }

    }

    // Binds with BIND_AUTO_CREATE, so the service is created if it is not running; onResume and
    // onPause pair this bind with its unbind.
    private fun bindService() {
        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }


    // Turns the service binder into the IOpenVPNServiceInternal interface and keeps it in mService
    // until the service disconnects.
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
        }
    }

    override fun onResume() {
        super.onResume()
        bindService()
    }

    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    override fun onStop() {
        super.onStop()
        this.unregisterReceiver(netstatReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        TempUtils.bus.unregister(this)
        VpnStatus.removeStateListener(this)
    }


    class NetstatReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            intent?.getStringExtra("IN_SPEED")
            intent?.getStringExtra("OUT_SPEED")
            intent?.getStringExtra("DIFF_IN")
            intent?.getStringExtra("DIFF_OUT")

        }
    }


    // Called by VpnStatus as a StateListener and also directly by this class. The body runs
    // through runOnUiThread because it changes views and the VpnStatus caller may be on another
    // thread.
    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?) {

        runOnUiThread {

            val shape = innerGo.background as GradientDrawable
            val goShape = goBtn.background as GradientDrawable
            val statusDotButtonShape = status_dot.background as GradientDrawable

            // The three connecting levels share one look: the button reads Disconnect and the ring
            // and go button are gray.
            if (ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET == level ||
                    ConnectionStatus.LEVEL_START == level ||
                    ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED == level
                    ) {
                isConnected = false
                connectBtn.background = ResourcesCompat.getDrawable(resources, R.drawable.normal_button_background, null)
                connectBtn.setTextColor(ResourcesCompat.getColor(resources, R.color.textColorNormal, null))
                connectBtn.text = "Disconnect"
                status.text = "Connecting"
                statusDotButtonShape.setColor(ResourcesCompat.getColor(resources, R.color.connectingDot, null))
                // GradientDrawable.setStroke takes the width in pixels, so the ring is 26 pixels
                // wide in all three branches.
                shape.setStroke(26, ResourcesCompat.getColor(resources, R.color.dark_gray, null))
                shape.setColor(ResourcesCompat.getColor(resources, R.color.gray, null))
                goShape.setColor(ResourcesCompat.getColor(resources, R.color.gray, null))

            } else if (ConnectionStatus.LEVEL_CONNECTED == level) {
                // Only this level sets isConnected to true, and it does so before animateIcon so
                // the check mark path is taken.
                isConnected = true
                animateIcon()
                shape.setStroke(26, ResourcesCompat.getColor(resources, R.color.blue_500, null))
                shape.setColor(ResourcesCompat.getColor(resources, R.color.light_blue_500, null))
                goShape.setColor(ResourcesCompat.getColor(resources, R.color.light_blue_500, null))
                connectBtn.background = ResourcesCompat.getDrawable(resources, R.drawable.normal_button_background, null)
                connectBtn.setTextColor(ResourcesCompat.getColor(resources, R.color.textColorNormal, null))
                connectBtn.text = "Disconnect"
                status.text = "Connected"
                statusDotButtonShape.setColor(ResourcesCompat.getColor(resources, R.color.connectedDot, null))

            } else {
                // Every other level, including LEVEL_VPNPAUSED and LEVEL_NOTCONNECTED, gives the
                // Disconnected look with the primary-colored Connect Now button.
                isConnected = false
                shape.setStroke(26, ResourcesCompat.getColor(resources, R.color.dark_gray, null))
                shape.setColor(ResourcesCompat.getColor(resources, R.color.gray, null))
                goShape.setColor(ResourcesCompat.getColor(resources, R.color.gray, null))
                connectBtn.background = ResourcesCompat.getDrawable(resources, R.drawable.primary_button_background, null)
                connectBtn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                connectBtn.text = "Connect Now"
                status.text = "Disconnected"
                statusDotButtonShape.setColor(ResourcesCompat.getColor(resources, R.color.disconnectedDot, null))
                // With isConnected false this shows the go icon again and hides the search
                // indicator left by onCountrySelected.
                animateIcon()
            }
        }
    }

    // Picks the icon from isConnected: connected shows the check mark, and anything else shows the
    // go icon; the search indicator is hidden in both cases.
    private fun animateIcon() {
        if (isConnected) {
            img_go.visibility = View.INVISIBLE
            img_done.visibility = View.VISIBLE
            searching.visibility = View.GONE
            // Animates img_done's trimPathEnd from 0 to 1 over 1000 ms, speeding up as it goes.
            val doneTrim = ObjectAnimator.ofFloat(img_done, "trimPathEnd", 0f, 1f)
            doneTrim.duration = 1000
            doneTrim.interpolator = AccelerateInterpolator()
            doneTrim.start()
            connectBtn.isClickable = true
        } else {
            img_go.visibility = View.VISIBLE
            img_done.visibility = View.INVISIBLE
            searching.visibility = View.GONE
        }
    }

    override fun setConnectedVPN(uuid: String?) {
    }

    // Otto delivers Country events here, and onCreate and changeStatus call it directly. The
    // country must be non-null because of the !! dereference.
    @Subscribe
    fun onCountrySelected(country: Country?) {
        // Looks up a drawable named by the country's assetName; a name that matches no drawable
        // gives 0.
        val imageResource = resources.getIdentifier(country!!.assetName, "drawable", packageName)
        country_img.setImageResource(imageResource)
        country_name.text = country.name
        // Each country change first resets the screen to the Connecting look.
        updateState("", "", 0, ConnectionStatus.LEVEL_START)
        vpnProfileName = country.name
        currentCountry = country
        // After the first call, each call hides both icons, shows the search indicator and
        // requests a server for the country; the result arrives in onServerLoaded or
        // onServerLoadingError.
        if (!mainActLaunch) {
            img_go.visibility = View.INVISIBLE
            img_done.visibility = View.INVISIBLE
            searching.visibility = View.VISIBLE
            // The tier string sent to the API is "premium" or "free", following PHelper; only free
            // users also get an interstitial request.
            if (pHelper!!.isPremium()) {
                apiUtils.getAvailableServer(country.id, "premium", this)
            } else {
                apiUtils.getAvailableServer(country.id, "free", this)
                val adRequest = AdRequest.Builder().build()
                mInterstitialAd.loadAd(adRequest)
                mInterstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        mInterstitialAd.show()
                    }
                }
            }
            connectionToast("Looking for fastest available server")
        } else {
            mainActLaunch = false
        }
    }

    // Called back by ApiUtils with the result of getAvailableServer.
    override fun onServerLoaded(success: Boolean, server: Server?) {
        if (success) {
            connectionToast("Server found. Connecting..")
            currentServer = server
            if (loadProfile(server!!.configData)) {
                // A running tunnel is told to stop before the new profile is launched, so
                // switching country replaces the connection instead of adding one.
                if (isConnected) {
                    ProfileManager.setConntectedVpnProfileDisconnected(this)
                    val stopVPN = Intent("stop_self")
                    this.sendBroadcast(stopVPN)
                }
                this.launchVPN()
            } else {
                // A config that cannot be parsed is shown the same way as a failed lookup.
                updateState("", "", 0, ConnectionStatus.LEVEL_VPNPAUSED)
                connectionToast("No server available at this time.")
            }
        } else {
            // LEVEL_VPNPAUSED falls into the last branch of updateState, so a failed lookup shows
            // the Disconnected look. The server found for an earlier country is not used again.
            currentServer = null
            updateState("", "", 0, ConnectionStatus.LEVEL_VPNPAUSED)
            connectionToast("No server available at this time.")
        }
    }

    // A failed request shows the Disconnected look and a "Network error" toast instead of the
    // no-server message.
    override fun onServerLoadingError(error: Exception) {
        error.printStackTrace()
        updateState("", "", 0, ConnectionStatus.LEVEL_VPNPAUSED)
        connectionToast("Network error")
    }

    // Otto delivers String events here; the action text is not read, so any string refreshes the
    // menu. It needs the menu from onCreateOptionsMenu.
    @Subscribe
    fun updateNavigation(action: String) {
        // Premium hides both the remove-ads view and the banner. The non-premium branch only shows
        // remove-ads again and leaves the banner's visibility unchanged.
        if (pHelper!!.isPremium()) {
            menu!!.getItem(0).icon = ContextCompat.getDrawable(this, R.drawable.ic_headphone)
            menu!!.getItem(0).title = "Live chat"
            remove_ads.visibility = View.GONE
            adView.visibility = View.GONE
        } else {
            menu!!.getItem(0).icon = ContextCompat.getDrawable(this, R.drawable.ic_premium)
            menu!!.getItem(0).title = "Go Premium"
            remove_ads.visibility = View.VISIBLE
        }
    }

    // Shows a long toast with the custom connection layout, placed at the top center of the
    // screen.
    private fun connectionToast(msg: String) {
        // rootLayout is passed only as the parent for layout parameters; with false the inflated
        // view is not attached to it.
        val layout = layoutInflater.inflate(R.layout.custom_connection_toast, findViewById<ViewGroup>(R.id.rootLayout), false)
        val text = layout.findViewById<TextView>(R.id.message)
        text.text = msg
        val toast = Toast(this)
        toast.setView(layout)
        toast.setDuration(Toast.LENGTH_LONG)
        // The vertical offset, in pixels, is computed from goBtn's left edge plus its height at
        // the time of the call.
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, goBtn.left + goBtn.height)
        toast.show()
    }
}
