/*
 * Returned from a Compose DisposableEffect so the serial frame listener is unregistered when the
 * effect leaves composition or its keys change.
 */
package com.brivivik.dpp.ui.prize

import androidx.compose.runtime.DisposableEffectResult
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppSerialManager

internal class SerialListenerDisposable(
    private val serial: DppSerialManager,
    private val listener: (DppFrame, String, String) -> Unit,
) : DisposableEffectResult {
    /**
     * Removes the exact listener instance given to the constructor, so it must be the same lambda
     * that was registered.
     */
    override fun dispose() {
        serial.removeListener(listener)
    }
}
