/*
 * Holds one scanned access point's name, signal level, security and frequency.
 */
package com.brivivik.dpp.net

data class DppWifiScanAp(
    val ssid: String,
    val level: Int,
    val secured: Boolean,
    val frequencyMhz: Int,
)
