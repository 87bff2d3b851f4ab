/*
 * Returned from a DisposableEffect, so the listener given at construction is removed from the
 * serial manager when the effect leaves composition or restarts.
 */
package com.brivivik.dpp.ui.home

import androidx.compose.runtime.DisposableEffectResult
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppSerialManager

/** Removes the serial listener when disposed. */
class HomeScreenSerialListenerDisposable(
    private val serial: DppSerialManager,
    private val listener: (DppFrame, String, String) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        serial.removeListener(listener)
    }
}
