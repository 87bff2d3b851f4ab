/*
 * Holds Wi-Fi radio, connection, SSID, IPv4 and board API availability state.
 */
package com.brivivik.dpp.net

data class DppWifiSnapshot(
    val radioEnabled: Boolean,
    val connected: Boolean,
    val ssid: String?,
    val ipv4: String?,
    val boardApiAvailable: Boolean,
)
