/*
 * An empty class with no members; it holds no state and does nothing.
 */
package com.zentetro.vpngate.Utils

class CountriesHelper
