/*
 * Holds a shared event bus and turns short duration codes into day counts.
 */
package com.valtavo.vpngate.Utils

import com.squareup.otto.Bus

class TempUtils {
    companion object {
        var bus: Bus = Bus()

        fun durationInDays(duration: String): Int {
            var days: Int = 0
            val chars: CharArray = duration.toCharArray()

            when(chars[2]) {
                'Y' -> days = 365
                'M' -> days = 30
                'W' -> days = 7
            }

            // For example, "P3M" gives 3 × 30 = 90; an unknown unit gives 0.
            return days * Integer.parseInt(chars[1].toString())
        }
    }

}
