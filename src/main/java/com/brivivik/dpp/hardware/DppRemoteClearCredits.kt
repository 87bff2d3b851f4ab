package com.brivivik.dpp.hardware

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.DppHeartbeatHolder
import com.brivivik.dpp.net.DppRemoteUiBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Applies a remote clear-credits nonce and keeps its ack pending until a heartbeat confirms it.
 */
object DppRemoteClearCredits {
    private const val TAG = "DppRemoteClearCredits"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun handlePendingNonce(preferences: DppPreferences, nonce: String) {
        val trimmed = nonce.trim()
        if (trimmed.isEmpty()) return
        // This nonce is already confirmed, so credits are not cleared again. Unless a newer ack is
        // pending, the ack is re-queued with the stored result, or "cleared" if none was stored, so
        // a resent nonce still gets an answer.
        if (trimmed == preferences.lastAppliedClearCreditsNonce) {
            if (preferences.pendingClearCreditsAckNonce.isBlank()) {
                preferences.commitPendingClearCreditsAck(
                    trimmed,
                    preferences.lastClearCreditsAckResult.ifEmpty { "cleared" },
                )
                requestImmediateHeartbeat()
            }
            return
        }
        // The clear was applied but not yet acked, so only the heartbeat is resent. There is no
        // second clear.
        if (preferences.pendingClearCreditsAckNonce.trim() == trimmed) {
            Log.i(TAG, "clear credits already applied, resend ack nonce=$trimmed")
            requestImmediateHeartbeat()
            return
        }

        Log.i(TAG, "clear credits nonce=$trimmed (was ${preferences.creditCoins})")
        // Credits are zeroed before the ack is stored. The UI refresh is posted to the main
        // thread.
        preferences.creditCoins = 0
        preferences.commitPendingClearCreditsAck(trimmed, "cleared")
        mainHandler.post { DppRemoteUiBridge.onClearCreditCoins?.invoke() }
        requestImmediateHeartbeat()
    }

    /**
     * This moves the pending ack to last-applied. A blank pending nonce means there is nothing to
     * confirm.
     */
    fun onHeartbeatAcked(preferences: DppPreferences) {
        val nonce = preferences.pendingClearCreditsAckNonce.trim()
        if (nonce.isEmpty()) return
        preferences.lastAppliedClearCreditsNonce = nonce
        preferences.lastClearCreditsAckResult = preferences.pendingClearCreditsAckResult
        preferences.pendingClearCreditsAckNonce = ""
        preferences.pendingClearCreditsAckResult = ""
        Log.i(TAG, "clear credits ack confirmed nonce=$nonce")
    }

    private fun requestImmediateHeartbeat() {
        scope.launch {
            // A failed send is ignored. The ack stays pending until onHeartbeatAcked runs.
            runCatching { DppHeartbeatHolder.reporter?.sendOnce() }
        }
    }
}
