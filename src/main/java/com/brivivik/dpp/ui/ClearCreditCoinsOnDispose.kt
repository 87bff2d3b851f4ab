/*
 * Dispose result that sets DppRemoteUiBridge.onClearCreditCoins to null when its effect leaves
 * composition or restarts.
 */
package com.brivivik.dpp.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brivivik.dpp.net.DppRemoteUiBridge

class ClearCreditCoinsOnDispose : DisposableEffectResult {
    override fun dispose() {
        DppRemoteUiBridge.onClearCreditCoins = null
    }
}
