package com.brivivik.dpp.hardware

import android.content.Context
import android.util.Log
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.DppHeartbeatHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Executes a TGA-issued reboot command (double-ack safe).
 *
 * Reboot = DeviceReboot.attempt(): device reboot, else app restart, else failed.
 *
 * Double-ack:
 * 1) A new nonce is executed locally and recorded as pendingRebootAckNonce with its result;
 *    the next acked heartbeat commits it to lastAppliedRebootNonce.
 * 2) A nonce that was already applied is re-acked with the last result (no re-execution).
 * 3) FAILED -> pendingRebootAckNonce=<nonce> with result `unsupported`; the same nonce
 *    is not executed again.
 */
object DppRemoteReboot {

    private const val TAG = "DppRemoteReboot"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var rebootInFlight = false

    /** Nonce we already failed & reported once — avoid infinite retry loops. */
    @Volatile private var lastFailedNonce: String = ""

    fun handlePendingNonce(context: Context, preferences: DppPreferences, nonce: String) {
        val n = nonce.trim()
        if (n.isEmpty()) return
        // An already-applied nonce is never executed again. It is re-queued as a pending ack with
        // the stored result, falling back to "acked", unless an ack is already pending.
        if (n == preferences.lastAppliedRebootNonce) {
            if (preferences.pendingRebootAckNonce.isBlank()) {
                val result = preferences.lastRebootAckResult.ifEmpty { "acked" }
                preferences.commitPendingRebootAck(n, result)
                requestImmediateHeartbeat()
            }
            return
        }
        // A pending ack for this nonce means the reboot already ran or failed, so only the report
        // is repeated.
        if (preferences.pendingRebootAckNonce.trim() == n) {
            // Reboot already initiated for this nonce; only resend the ack report.
            Log.i(TAG, "reboot already initiated, resend ack nonce=$n")
            requestImmediateHeartbeat()
            return
        }
        // Do not auto-execute on a nonce that already FAILED once; wait for a new nonce.
        if (rebootInFlight || n == lastFailedNonce) return
        // Blocks any other nonce while one reboot is running. Only a FAILED outcome or an acked
        // heartbeat clears it.
        rebootInFlight = true
        Log.i(TAG, "remote reboot scheduled nonce=$n capability=${DeviceReboot.capability()}")
        scope.launch {
            delay(800)
            val applicationContext = context.applicationContext
            when (DeviceReboot.attempt(applicationContext)) {
                DeviceReboot.Outcome.DEVICE -> {
                    preferences.commitPendingRebootAck(n, "device")
                    Log.i(TAG, "device reboot initiated nonce=$n")
                }
                DeviceReboot.Outcome.APP -> {
                    preferences.commitPendingRebootAck(n, "app_restart")
                    Log.i(TAG, "app restart initiated nonce=$n (board has no device reboot API)")
                }
                DeviceReboot.Outcome.FAILED -> {
                    // Remembering the failed nonce stops it from running again. Clearing the
                    // in-flight flag lets a newer nonce proceed.
                    lastFailedNonce = n
                    rebootInFlight = false
                    preferences.commitPendingRebootAck(n, "unsupported")
                    Log.w(TAG, "reboot unsupported on this board nonce=$n → ack to clear TGA pending")
                    requestImmediateHeartbeat()
                }
            }
        }
    }

    fun onHeartbeatAcked(preferences: DppPreferences) {
        val echo = preferences.pendingRebootAckNonce.trim()
        if (echo.isEmpty()) return
        // Moves the pending ack into the applied slot so a repeat of this nonce is only re-acked.
        // Clearing lastFailedNonce and the in-flight flag resets the local guards.
        preferences.lastAppliedRebootNonce = echo
        preferences.lastRebootAckResult = preferences.pendingRebootAckResult
        preferences.pendingRebootAckNonce = ""
        preferences.pendingRebootAckResult = ""
        rebootInFlight = false
        lastFailedNonce = ""
        Log.i(TAG, "reboot ack confirmed nonce=$echo result=${preferences.lastRebootAckResult}")
    }

    private fun requestImmediateHeartbeat() {
        scope.launch {
            // Heartbeat failures are swallowed. With no reporter set, nothing is sent and the ack
            // waits for the next regular heartbeat.
            runCatching { DppHeartbeatHolder.reporter?.sendOnce() }
        }
    }
}
