/*
 * Lists purchasable packages. onCreate shows a spinner and asks ApiUtils for packages with this
 * activity as the listener, and whichever callback runs later hides the spinner. On success each
 * package becomes an inflated row, and clicking a row starts the purchase flow. A successful
 * purchase posts an event on the shared bus and moves on to LoginActivity.
 */
package com.valtavo.vpngate

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.valtavo.vpngate.Api.ApiUtils
import com.valtavo.vpngate.Api.OnPurchaseResponse
import com.valtavo.vpngate.Api.PackagesResponseListener
import com.valtavo.vpngate.Models.Package
import com.valtavo.vpngate.Utils.TempUtils
import java.util.ArrayList

class PackagesActivity : AppCompatActivity(), PackagesResponseListener {

    val mApiUtils = ApiUtils()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_packages)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        progressBar.visibility = View.VISIBLE

        mApiUtils.getPackages(this)
    }

    /**
     * Any menu item, including the Up arrow enabled above, simply closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        finish()

        return true
    }

    override fun onPackagesLoaded(packagesList: ArrayList<Package>) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE

        val container = findViewById<LinearLayout>(R.id.package_container)

        container.visibility = View.VISIBLE

        packagesList
                // create view
                .forEach { p ->
                    val view = LayoutInflater.from(this).inflate(R.layout.package_layout
                            , container, false)

                    val offerTextView = view.findViewById<TextView>(R.id.tag)
                    val packageNameTextView = view.findViewById<TextView>(R.id.package_name)
                    val priceTextView = view.findViewById<TextView>(R.id.price)

                    // The offer is compared with the text "null", not with a null reference. Any
                    // other value makes the tag visible and shows it; otherwise the tag keeps
                    // whatever visibility the layout gives it.
                    if (p.offer != "null") {
                        offerTextView.visibility = View.VISIBLE
                        offerTextView.text = p.offer
                    }

                    packageNameTextView.text = p.name
                    priceTextView.text = p.usdPrice
                    // The row carries its SKU as its tag, but the click handler below reads it
                    // from p directly.
                    view.tag = p.skuId

                    view.setOnClickListener {
                        // Every click starts a new purchase flow for this row's SKU, with the
                        // numeric package id passed as text; the error callback does nothing, so
                        // the screen stays as it is.
                        mApiUtils.startPurchaseFlow(this, p.skuId, p.id.toString(), object : OnPurchaseResponse {
                            override fun onPurchaseSuccessful(packageId: String, token: String, packageDuration: Int, packageExpiryDate: String) {
                                TempUtils.bus.post("On Purchase")

                                startActivity(Intent(this@PackagesActivity, LoginActivity::class.java))
                                finish()
                            }

                            override fun onPurchaseError(error: String) {

                            }
                        })
                    }

                    container.addView(view)
                }
    }

    /**
     * On failure it only hides the spinner and shows a toast, adds no rows and does not retry.
     */
    override fun onPackagesLoadingError(error: Exception) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show()
    }

}
