/*
 * Purchase results carrying the package id, token, duration in days and formatted expiry.
 */
package com.valtavo.vpngate.Api

public interface OnPurchaseResponse {
    fun onPurchaseSuccessful(packageId: String, token: String, packageDuration: Int, packageExpiryDate: String)

    fun onPurchaseError(error: String)
}
