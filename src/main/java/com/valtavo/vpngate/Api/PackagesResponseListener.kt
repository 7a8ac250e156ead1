/*
 * Receives the parsed package list, or the exception from a failed load.
 */
package com.valtavo.vpngate.Api

import com.valtavo.vpngate.Models.Package

public interface PackagesResponseListener {
    fun onPackagesLoaded(packagesList: ArrayList<Package>)

    fun onPackagesLoadingError(error: Exception)
}
