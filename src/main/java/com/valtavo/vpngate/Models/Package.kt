/*
 * Holds one purchasable package with its price, SKU, offer and tag.
 */
package com.valtavo.vpngate.Models

data class Package(var id: Int, var name: String, var usdPrice: String, var skuId: String,
                   var offer: String, var tag: String)
