/*
 * Declares an empty marker interface with no callbacks to implement.
 */
package com.valtavo.vpngate.Api

public interface LogEventListener
