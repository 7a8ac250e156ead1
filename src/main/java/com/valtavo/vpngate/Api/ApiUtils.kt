/*
 * Wraps the app's HTTP API and Play subscription billing behind callback interfaces. Each network
 * method sends a request to an endpoint built from one base address. It parses the JSON reply
 * inside the networking library's callback, maps it into Country, Server or Package models, and
 * passes the results or the error to the caller's listener. A purchase runs as a chain of billing
 * callbacks: connect, look up the SKU, work out the duration and expiry date, launch the flow,
 * then save the purchase through PHelper. Login posts fields supplied by the caller and stores any
 * package id the server returns.
 */
package com.valtavo.vpngate.Api

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.valtavo.vpngate.Models.Country
import com.valtavo.vpngate.Models.Package
import com.valtavo.vpngate.Models.Server
import com.valtavo.vpngate.Utils.PHelper
import com.valtavo.vpngate.Utils.TempUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiUtils {

    /**
     * Each endpoint is the base plus a path name joined with no separator, so a base given through
     * the property must end with a slash for the path to come out right.
     */
    private companion object {
        // The system property "vpngate.api.url" points the app at another API server, such as a local one.
        val BASE_URL: String = System.getProperty("vpngate.api.url", "https://vpnapi.example/api/")

        // urls
        var GET_COUNTRIES = BASE_URL + "getCountries"
        var GET_AVAILABLE_SERVER = BASE_URL + "getAvailableServer"
        var GET_PACKAGES = BASE_URL + "getPackages"
        var LOG_EVENT = BASE_URL + "logEvent"
        var LOGIN = BASE_URL + "appLogin"

    }

    /**
     * Fetches the country list and passes it to onCountriesLoaded. Failures go to
     * onServerLoadingError, the name the listener interface uses for this error.
     */
    public fun loadCountries(listener: CountriesResponseListener) {
        AndroidNetworking.get(GET_COUNTRIES)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {

                    val countriesList = ArrayList<Country>()

                    // Countries keep the order of the server's array, and an empty array gives an
                    // empty list rather than an error.
                    for (i in 0 until response!!.length()) {
                        val country = response.getJSONObject(i)

                        val id = country.getInt("id")
                        val name = country.getString("name")
                        val iconUrl = country.getString("android_flag")

                        countriesList.add(Country().setData(id, name, iconUrl, false))
                    }

                    listener.onCountriesLoaded(countriesList)
                }

                override fun onError(anError: ANError?) {
                    listener.onServerLoadingError(anError as Exception)
                }
            })
    }

    /**
     * Asks for one server matching the country and user type, which are sent as form fields.
     */
    public fun getAvailableServer(countryId: Int, userType: String, listener: AvailableServerResponseListener) {
        AndroidNetworking.post(GET_AVAILABLE_SERVER)
            .addBodyParameter("country_id", countryId.toString())
            .addBodyParameter("user_type", userType)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // A reply without a "server" key means no server is available. It is reported
                    // as (false, null), not as an error; onServerLoadingError is reached only when
                    // the request itself fails.
                    if (response!!.has("server")) {
                        val serverJson = response.getJSONObject("server")

                        val id = serverJson.getInt("id")
                        val config = serverJson.getString("config")

                        listener.onServerLoaded(true, Server(id, config))

                    } else {
                        listener.onServerLoaded(false, null)
                    }
                }

                override fun onError(anError: ANError?) {
                    listener.onServerLoadingError(anError as Exception)
                }
            })
    }

    /**
     * Fetches the purchasable packages in the server's order and hands the list to the listener.
     */
    public fun getPackages(listener: PackagesResponseListener) {
        AndroidNetworking.get(GET_PACKAGES)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    val packagesList = ArrayList<Package>()

                    for (i in 0 until response!!.length()) {
                        val packageJson = response.getJSONObject(i)

                        val id = packageJson.getInt("id")
                        val name = packageJson.getString("name")
                        // The price stays the string received from the server and is not parsed as
                        // a number here.
                        val price = packageJson.getString("usd_price")
                        val playstoreSkuId = packageJson.getString("android_sku_id")
                        val offer = packageJson.getString("offer")
                        val tag = packageJson.getString("tag")

                        packagesList.add(Package(id, name, price, playstoreSkuId, offer, tag))
                    }

                    listener.onPackagesLoaded(packagesList)
                }

                override fun onError(anError: ANError?) {
                    listener.onPackagesLoadingError(anError as Exception)
                }
            })
    }

    /**
     * Reports a status for a server. Both callbacks are empty, so the caller never learns whether
     * the post succeeded.
     */
    public fun logEvent(id: Int, status: Int) {
        AndroidNetworking.post(LOG_EVENT)
            .addBodyParameter("server_id", id.toString())
            .addBodyParameter("status", status.toString())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                }

                override fun onError(anError: ANError?) {

                }

            })
    }

    /**
     * Runs a subscription purchase for one SKU as a chain of nested callbacks. The caller's
     * listener hears only about a success or a user cancellation.
     */
    public fun startPurchaseFlow(context: Context, skuId: String, packageId: String, listener: OnPurchaseResponse) {

        // Both billing callbacks capture these locals. The SKU-details step writes them and the
        // purchase listener reads them, so a purchase update must come after the details lookup.
        var packageDuration: Int = 0
        lateinit var packageExpiryDate: String

        val pHelper = PHelper(context)
        val skusList = java.util.ArrayList<String>()
        skusList.add(skuId)
        val params = SkuDetailsParams.newBuilder()
        // The lookup asks for subscriptions only, so skuId must name a subscription product.
        params.setSkusList(skusList).setType(BillingClient.SkuType.SUBS)


        val billingClient = BillingClient.newBuilder(context)
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: List<Purchase>?) {
                    // Only the first purchase in the update is used. Response codes other than OK
                    // and USER_CANCELED lead to no listener call.
                    if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        val purchase = purchases.get(0)
                        // The premium flag, package id, token and duration are saved before the
                        // listener is called.
                        pHelper.setPremium(true)
                        pHelper.setPackageId(packageId)
                        pHelper.setPurchaseToken(purchase.purchaseToken)
                        pHelper.setDuration(packageDuration)

                        listener.onPurchaseSuccessful(packageId, purchase.purchaseToken, packageDuration, packageExpiryDate)
                    } else if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // Handle an error caused by a user cancelling the purchase flow.
                        Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
                        listener.onPurchaseError("Cancelled by user")
                    }
                }

            }).enablePendingPurchases()
            .build()
        // Nothing is queried until setup reports OK. If setup fails, the flow ends without any
        // callback.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.querySkuDetailsAsync(params.build(),
                        object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(
                                billingResult: BillingResult?,
                                skuDetailsList: MutableList<SkuDetails>?
                            ) {
                                // An empty details list means no product matched, and the flow
                                // stops with no callback.
                                if (skuDetailsList!!.size > 0) {
                                    val skuDetails = skuDetailsList.get(0)

                                    val subsPeriod = skuDetails.getSubscriptionPeriod()

                                    Toast.makeText(context, subsPeriod, Toast.LENGTH_SHORT).show()

                                    // TempUtils turns the period string from Play into a day
                                    // count, which both the expiry date and the success callback
                                    // use.
                                    packageDuration = TempUtils.durationInDays(subsPeriod)

                                    val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                                    val calendar: Calendar = Calendar.getInstance()
                                    calendar.time = Date()

                                    // Calendar.add carries over month and year boundaries, so
                                    // adding 30 days near the end of a month lands in the next
                                    // month. The result is then formatted as day/month/year.
                                    calendar.add(Calendar.DATE, packageDuration)

                                    packageExpiryDate = dateFormat.format(calendar.time)

                                    val flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build()

                                    // The context is cast to AppCompatActivity here, so callers
                                    // must pass an activity, not an application context.
                                    billingClient.launchBillingFlow(
                                        context as AppCompatActivity, flowParams
                                    )
                                }
                            }

                        }
                    )
                }
            }

            // A lost connection only shows a toast; the listener is not told.
            override fun onBillingServiceDisconnected() {
                Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
            }
        })

    }

    /**
     * Posts the caller's map as form fields. A true "success" flag is reported through
     * onEmailSent.
     */
    fun login(context: Context, params: HashMap<String, String>, listener: OnLoginResponse) {
        AndroidNetworking.post(LOGIN)
            .addBodyParameter(params)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    val success = response.getBoolean("success")

                    if (success) {
                        val pHelper = PHelper(context)

                        // package_id is optional. When it is missing, getInt throws JSONException,
                        // which is ignored, and no package id is written.
                        try {
                            pHelper.setPackageId(response.getInt("package_id").toString())
                        } catch (ignored: JSONException) {}

                        listener.onEmailSent()
                    } else {
                        // A false flag is expected to come with an "error" string, which is passed
                        // on unchanged.
                        val error = response.getString("error")
                        listener.onError(error)
                    }
                }

                override fun onError(anError: ANError?) {
                    // Any transport failure becomes a fixed message, and the ANError details are
                    // dropped.
                    listener.onError("Network error occurred!")
                }
            })
    }
}
