/*
 * Switches the Wi-Fi radio on the IO dispatcher, then refreshes the caller's snapshot state.
 */
package com.brivivik.dpp.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brivivik.dpp.net.DppWifiSnapshot
import com.brivivik.dpp.net.DppWifiStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun setWifiRadioAndRefresh(
    context: Context,
    on: Boolean,
    snapshot: MutableState<DppWifiSnapshot>,
) {
    withContext(Dispatchers.IO) { DppWifiStatus.setRadioEnabled(context, on) }
    // Gives the radio change 400 ms before the snapshot is read, so the refreshed state can
    // reflect the toggle.
    delay(400)
    snapshot.value = DppWifiStatus.snapshot(context)
}
