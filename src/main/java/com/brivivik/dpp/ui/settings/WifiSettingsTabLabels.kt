/*
 * Supplies fixed-text composable lambdas for a Wi‑Fi settings screen; those with a RowScope
 * receiver fit row-scoped content slots, the others fit plain composable slots.
 */
package com.brivivik.dpp.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object WifiSettingsTabLabels {
    internal val openSystemWifiPanelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "開啟系統 Wi‑Fi 面板",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val ssidLabel: @Composable () -> Unit = {
        Text(
            text = "SSID"
        )
    }

    /**
     * Shows an example value as a hint only; it is not a default.
     */
    internal val ssidPlaceholder: @Composable () -> Unit = {
        Text(
            text = "HomeWifi_00000000"
        )
    }

    /**
     * Tells the user the password can't be read back after the system connects, so they should
     * store a copy by hand.
     */
    internal val passwordLabel: @Composable () -> Unit = {
        Text(
            text = "密碼（系統連線後無法讀回；請手動再存一份）"
        )
    }

    internal val savePasswordLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "儲存密碼",
            fontWeight = FontWeight.SemiBold
        )
    }
}
