/*
 * Presents stored countries as a single-choice list and saves the choice. The list is read once
 * from the application's database helper when the adapter is built. Each row shows a name, a flag
 * drawable found by asset name, and a tick from the enabled flag. Tapping a row makes that country
 * the only enabled one, saves every change, redraws the list and posts the country on the event
 * bus.
 */
package com.zentetro.vpngate.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.otto.Bus
import com.valtavo.vpngate.Models.Country
import com.valtavo.vpngate.R
import com.valtavo.vpngate.Utils.DatabaseHelper
import com.valtavo.vpngate.Utils.TempUtils
import de.blinkt.openvpn.core.VPNGateApplication
import java.util.ArrayList

class CountriesAdapter(application: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var bus: Bus? = TempUtils.bus
    var mDBHelper: DatabaseHelper
    var mList: ArrayList<Country>

    init {
        // The context must be the VPNGateApplication itself, or this cast throws.
        mDBHelper = (application as VPNGateApplication).databaseHelper
        mList = mDBHelper.getCountries()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CountryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.country_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        val country = mList[position]

        (viewHolder as CountryViewHolder).name.text = country.name

        val resourceId = viewHolder.itemView.context.resources.getIdentifier(country.assetName, "drawable", viewHolder.itemView.context.packageName)

        viewHolder.image.setImageResource(resourceId)

        if (country.enabled)
            viewHolder.selection.setImageResource(R.drawable.ic_tick)
        else
            viewHolder.selection.setImageResource(R.drawable.ic_unchecked)

        viewHolder.itemView.setOnClickListener {

            // Clearing every entry, the tapped one included, before enabling it leaves exactly one
            // enabled; with three countries a tap writes four updates.
            for (index in (0..mList.size - 1)) {
                mList[index].enabled = false
                mDBHelper.updateCountry(mList[index])
            }
            country.enabled = true
            mDBHelper.updateCountry(country)
            notifyDataSetChanged()

            // With no bus, the choice is saved but nothing is announced.
            bus?.post(country)
        }

        // Keeps the tick icon from taking taps meant for the row.
        viewHolder.selection.isClickable = false


    }

    class CountryViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val name: TextView
        val selection: ImageView
        val image: ImageView

        init {

            setIsRecyclable(false)
            name = view.findViewById(R.id.name)
            selection = view.findViewById(R.id.selection)
            image = view.findViewById(R.id.image)
        }
    }

}
