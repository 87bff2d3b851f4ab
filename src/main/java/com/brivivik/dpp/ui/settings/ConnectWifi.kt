/*
 * Starts a Wi-Fi connect on the IO dispatcher, then polls the snapshot each second until an IPv4
 * address appears or twelve polls pass, writing results into caller-owned Compose state. The
 * connecting flag is cleared on both the success path and the timeout path.
 */
package com.brivivik.dpp.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.DppWifiSnapshot
import com.brivivik.dpp.net.DppWifiStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs connect, polls the status once a second for up to 12 seconds, and clears [connecting] when done.
 */
internal suspend fun connectWifi(
    context: Context,
    preferences: DppPreferences,
    statusMessage: MutableState<String>,
    snapshot: MutableState<DppWifiSnapshot>,
    connecting: MutableState<Boolean>,
) {
    val msg = withContext(Dispatchers.IO) { DppWifiStatus.connectNow(context, preferences) }
    statusMessage.value = msg
    // A non-blank ipv4 is the only success test, so an address seen on the third poll returns
    // after about three seconds.
    repeat(12) {
        delay(1000)
        snapshot.value = DppWifiStatus.snapshot(context)
        if (!snapshot.value.ipv4.isNullOrBlank()) {
            statusMessage.value =
                "已連上 ${snapshot.value.ssid ?: preferences.wifiSsid} · IP ${snapshot.value.ipv4}"
            connecting.value = false
            return
        }
    }
    connecting.value = false
    // After twelve misses the last snapshot has no address, so a hint is appended to the connect
    // message.
    if (snapshot.value.ipv4.isNullOrBlank()) {
        statusMessage.value = "$msg（若失敗請改用「系統 Wi‑Fi 面板」）"
    }
}
