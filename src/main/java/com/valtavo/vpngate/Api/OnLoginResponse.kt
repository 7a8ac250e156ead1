/*
 * Login outcome callbacks: success through onEmailSent, or a failure message string.
 */
package com.valtavo.vpngate.Api

public interface OnLoginResponse {
    fun onEmailSent()

    fun onError(error: String)
}
