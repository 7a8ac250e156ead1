/*
 * A bottom sheet that shows the country list. Every constructor runs init, which builds the
 * adapter, inflates the list layout and installs it as the sheet's content. While the sheet is
 * started it listens on the shared bus, and any Country posted there dismisses it.
 */
package com.zentetro.vpngate.Utils

import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.zentetro.vpngate.Adapters.CountriesAdapter
import com.squareup.otto.Subscribe
import com.valtavo.vpngate.Models.Country
import com.valtavo.vpngate.R
import com.valtavo.vpngate.Utils.TempUtils

@Suppress("DEPRECATION")
class CountriesDialog : BottomSheetDialog {

    var mCountriesAdapter: CountriesAdapter? = null
    var mRecyclerView: RecyclerView? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, theme: Int) : super(context, theme) {
        init(context)
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener) {
        init(context)
    }

    /**
     * The context must be an AppCompatActivity, or the cast throws ClassCastException. The adapter
     * receives the application context rather than the activity.
     */
    private fun init(context: Context) {
        val applicationContext = this.context.applicationContext
        mCountriesAdapter = CountriesAdapter(applicationContext)

        val layoutInflater = (context as AppCompatActivity).layoutInflater
        // The layout is inflated with no parent, so its root layout attributes have no parent to
        // resolve against here.
        val contentView = layoutInflater.inflate(R.layout.countries_list_layout, null)

        mRecyclerView = contentView.findViewById(R.id.countriesRecyclerView)
        mRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mRecyclerView?.adapter = mCountriesAdapter

        setContentView(contentView)
    }

    // On the bus only while showing, so a closed dialog is not kept alive by it.
    override fun onStart() {
        super.onStart()
        TempUtils.bus.register(this)
    }

    override fun onStop() {
        super.onStop()
        TempUtils.bus.unregister(this)
    }

    @Subscribe
    fun onCountrySelected(country: Country) {
        dismiss()
    }
}
