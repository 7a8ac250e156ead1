/*
 * Builds the navigation drawer: it inflates the layout, gives each row an action, and shows or
 * hides the sign-in row, email block, premium row and title according to PHelper's login and
 * premium flags. onCreateView creates the PHelper, registers the fragment on the shared Otto bus,
 * binds the views and renders once. Later renders come through the bus: any String posted there,
 * including the one sent after logout, reaches updateNavigation. Views must be bound before the
 * first render, because reading a lateinit field before it is set throws.
 */
package com.zentetro.vpngate.Fragments

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.ShareCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.otto.Subscribe
import com.valtavo.vpngate.LoginActivity
import com.valtavo.vpngate.PackagesActivity
import com.valtavo.vpngate.R
import com.valtavo.vpngate.Utils.PHelper
import com.valtavo.vpngate.Utils.TempUtils

class DrawerFragment : Fragment() {

    /**
     * Set in onCreateView from the fragment's context and read on each render to choose which rows
     * show.
     */
    lateinit var mPHelper: PHelper

    lateinit var mNavTitle: TextView
    lateinit var mSignIn: View
    lateinit var mEmailLayoutContainer: View
    lateinit var mEmailTextView: TextView
    lateinit var mSignOut: TextView
    lateinit var mGoPremium: View
    lateinit var mContactUs: View
    lateinit var mShareVPN: View
    lateinit var mFaq: View
    lateinit var mAboutUs: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_drawer, container, false)
        mPHelper = PHelper(context!!)
        // Registering makes updateNavigation a subscriber, so String events posted elsewhere
        // re-render the drawer while the fragment stays registered.
        TempUtils.bus.register(this)

        mNavTitle = v.findViewById(R.id.nav_title)
        mSignIn = v.findViewById(com.valtavo.vpngate.alpha.R.id.sign_in)
        mEmailLayoutContainer = v.findViewById(R.id.emailLayoutContainer)
        mEmailTextView = v.findViewById(R.id.email_textview)
        mSignOut = v.findViewById(R.id.sign_out)
        mGoPremium = v.findViewById(com.valtavo.vpngate.alpha.R.id.go_premium)
        mContactUs = v.findViewById(R.id.contact_us)
        mShareVPN = v.findViewById(R.id.share_vpn)
        mFaq = v.findViewById(R.id.faq)
        mAboutUs = v.findViewById(R.id.about_us)

        mSignIn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
               startActivity(Intent(context,LoginActivity::class.java))
            }
        })

        mSignOut.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // context!! throws if the fragment is detached at tap time. Because the dialog is
                // not cancelable, the user has to press one of its two buttons.
                AlertDialog.Builder(context!!)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setCancelable(false)
                    .setPositiveButton("logout", object : DialogInterface.OnClickListener {
                        override fun onClick(
                            dialogInterface: DialogInterface,
                            which: Int
                        ) {
                            // State is cleared before the post because Otto delivers
                            // synchronously. updateNavigation then sees isLogin false and brings
                            // back the sign-in row.
                            mPHelper.logout()
                            TempUtils.bus.post("Logout")
                            dialogInterface.dismiss()
                        }
                    })
                    .setNegativeButton("cancel", object : DialogInterface.OnClickListener {
                        override fun onClick(
                            dialogInterface: DialogInterface,
                            which: Int
                        ) {
                            dialogInterface.dismiss()
                        }
                    }).show()
            }
        })

        mGoPremium.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(context,PackagesActivity::class.java))
            }
        })

        // Called directly, not through the bus, so the first render runs as soon as every view is
        // bound. The argument is ignored.
        updateNavigation("Default")

        mContactUs.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Uri.encode keeps the subject a single query value, so a subject with spaces or
                // an ampersand cannot break the query.
                val uriText = ("mailto:support@mail.example" +
                        "?subject=" + Uri.encode("Feedback"))

                val uri = Uri.parse(uriText)

                // ACTION_SENDTO with a mailto URI matches only mail handlers. If there is none,
                // the exception below is caught and logged instead of crashing.
                val sendIntent = Intent(Intent.ACTION_SENDTO)
                sendIntent.data = uri

                try {
                    startActivity(sendIntent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        })

        mShareVPN.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Builds a plain-text send intent with this app's package name added to the store
                // link, and shows a chooser so the user picks the target app.
                ShareCompat.IntentBuilder.from(activity!!)
                    .setText("Hey, try out this cool VPN application. Link: https://play.google.com/store/apps/details?id=" + context!!.packageName)
                    .setType("text/plain")
                    .setChooserTitle("Share using")
                    .startChooser()
            }

        })

        mFaq.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://helpdesk.example/"))
                startActivity(browserIntent)
            }
        })

        mAboutUs.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://helpdesk.example/"))
                startActivity(browserIntent)
            }
        })

        return v
    }

    // Refreshes the drawer for the current login and premium state
    @Subscribe
    fun updateNavigation(action: String) {
        // The email block and the sign-in row are always set opposite each other, so exactly one
        // of them is visible.
        if (mPHelper.isLogin()){
            mEmailTextView.setText(mPHelper.getEmail())
            mEmailLayoutContainer.visibility = View.VISIBLE
            mSignIn.visibility = View.GONE
        }else{
            mEmailLayoutContainer.visibility = View.GONE
            mSignIn.visibility = View.VISIBLE
        }

        // The title is set in both branches, so a change in premium state is shown on the next
        // render.
        if (mPHelper.isPremium()){
            mGoPremium.visibility = View.GONE
            mNavTitle.setText("VPN Gate Premium")
        }else{
            mGoPremium.visibility = View.VISIBLE
            mNavTitle.setText("VPN Gate")

        }
    }
}
