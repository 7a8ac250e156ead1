/*
 * Mutable country record; setData fills every field and returns the same instance, so it can be
 * chained after the constructor.
 */
package com.valtavo.vpngate.Models

open class Country() {
    var id: Int = 0
    var name: String = ""
    var assetName: String = ""
    var enabled: Boolean = false

    fun setData(id: Int, name: String, assetName: String, enabled: Boolean): Country {
        this.id = id
        this.name = name
        this.assetName = assetName
        this.enabled = enabled

        return this
    }
}
