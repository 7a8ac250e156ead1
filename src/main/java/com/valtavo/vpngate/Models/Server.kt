/*
 * Pairs a server id with its configuration data as text.
 */
package com.valtavo.vpngate.Models

data class Server(var id: Int, var configData: String)
