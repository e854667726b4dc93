/*
 * Declares a native hook that receives internet and broadband availability.
 */
package com.valvavel.diveplanner.utility

external fun jniUpdateConnectivityState(hasInternet: Boolean, hasBroadband: Boolean)
