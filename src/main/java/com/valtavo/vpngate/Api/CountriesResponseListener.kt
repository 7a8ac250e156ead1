/*
 * Receives the parsed country list, or the exception from a failed load.
 */
package com.valtavo.vpngate.Api

import com.valtavo.vpngate.Models.Country

public interface  CountriesResponseListener {
    fun onCountriesLoaded(countriesList: ArrayList<Country>)

    fun onServerLoadingError(error: Exception)
}
