package com.brivivik.dpp.net

import android.content.Context
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.WifiAutoConnect

/**
 * One step of the application's network keep-alive loop (DppApp, every 60 s).
 */
object DppNetworkKeepAlive {

    /** Heals Wi‑Fi towards the saved SSID only; [WifiAutoConnect] throttles the attempts. */
    fun tick(context: Context, preferences: DppPreferences) {
        WifiAutoConnect.tryConnectIfNeeded(context, preferences)
    }

    /** True when the active network has validated internet access. */
    fun hasValidatedNetwork(context: Context): Boolean =
        WifiAutoConnect.isHealthyAnyNetwork(context)
}
