/*
 * Callbacks for the server request: a server found, none available, or a failed request.
 */
package com.valtavo.vpngate.Api

import com.valtavo.vpngate.Models.Server

public interface AvailableServerResponseListener {
    fun onServerLoaded(success: Boolean, server: Server?)

    fun onServerLoadingError(error: Exception)
}
