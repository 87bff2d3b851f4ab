/*
 * Passes the access-point scan straight through and returns its Result unchanged.
 */
package com.brivivik.dpp.ui.settings

import android.content.Context
import com.brivivik.dpp.net.DppWifiScanAp
import com.brivivik.dpp.net.DppWifiStatus

internal suspend fun scanForAccessPoints(context: Context): Result<List<DppWifiScanAp>> =
    DppWifiStatus.scanAccessPoints(context)
