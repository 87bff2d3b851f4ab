/*
 * Sets up a long-running device process when the application starts. It takes a CPU wake lock and
 * a Wi-Fi lock, starts a heartbeat reporter and an MQTT presence manager, and publishes both
 * through shared holders for other components. MQTT connection changes are turned into heartbeats
 * that report online or offline status, and remote "reboot" and "clear_credits" commands are
 * handed to their handlers. A loop that runs every minute keeps the network alive, detects when a
 * validated network returns, restarts MQTT if it stays down, and makes sure the heartbeat is
 * running. All background work runs in one supervisor scope on the IO dispatcher.
 */
package com.brivivik.dpp

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.DppForegroundGuard
import com.brivivik.dpp.hardware.DppRemoteClearCredits
import com.brivivik.dpp.hardware.DppRemoteReboot
import com.brivivik.dpp.hardware.DppScheduleReboot
import com.brivivik.dpp.hardware.DppUiWatchdog
import com.brivivik.dpp.net.DppHeartbeatHolder
import com.brivivik.dpp.net.DppHeartbeatReporter
import com.brivivik.dpp.net.DppMqttHolder
import com.brivivik.dpp.net.DppMqttPresenceManager
import com.brivivik.dpp.net.DppNetworkKeepAlive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DppApp : Application() {
    /**
     * SupervisorJob keeps a failed child coroutine, such as one remote-command handler, from
     * cancelling the keep-alive loop or other work in this scope.
     */
    private val keepAliveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    lateinit var preferences: DppPreferences
        private set

    private var heartbeat: DppHeartbeatReporter? = null
    private var mqttManager: DppMqttPresenceManager? = null
    private var lastPresenceSyncedConnected: Boolean? = null
    private var mqttSyncOfflineJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        preferences = DppPreferences(this)
        preferences.machineDeviceId

        // Hold locks so the process is not put to sleep or killed.
        acquireKeepAliveLocks()

        startHeartbeat()
        startMqttPresence()
        KeepAliveService.start(this)
        startNetworkKeepAliveLoop()
        DppScheduleReboot.sync(this, preferences)
        DppUiWatchdog.start(this)
        
        // Auto-Update is always switched off at startup.
        preferences.autoUpdateEnabled = false

        DppForegroundGuard.start(this)
    }

    private fun startHeartbeat() {
        val existing = heartbeat
        // The cached reporter is reused only while the holder still points to that same instance.
        // Otherwise a new one is created and published, so callers of the holder and this class
        // share one reporter.
        if (existing != null && DppHeartbeatHolder.reporter === existing) {
            existing.start()
            return
        }
        val reporter = DppHeartbeatReporter(preferences)
        DppHeartbeatHolder.reporter = reporter
        reporter.start()
        heartbeat = reporter
        Log.i(TAG, "heartbeat started from Application")
    }

    /** Restarts the shared heartbeat reporter, or creates one if none exists. */
    fun ensureHeartbeatRunning() {
        val reporter = DppHeartbeatHolder.reporter
        if (reporter != null) {
            reporter.start()
            heartbeat = reporter
        } else {
            startHeartbeat()
        }
    }

    private fun startMqttPresence() {
        // The first callback receives connection changes and the second receives remote actions.
        // Both hand their work off to keepAliveScope instead of blocking the manager's thread.
        val manager = DppMqttPresenceManager(
            { connected, detail ->
                DppMqttHolder.update(connected, detail)
                keepAliveScope.launch {
                    onMqttConnectionChanged(connected)
                }
            },
            { action, nonce, _ ->
                if (action.equals("reboot", ignoreCase = true)) {
                    keepAliveScope.launch {
                        DppRemoteReboot.handlePendingNonce(this@DppApp, preferences, nonce)
                    }
                } else if (action.equals("clear_credits", ignoreCase = true)) {
                    keepAliveScope.launch {
                        DppRemoteClearCredits.handlePendingNonce(preferences, nonce)
                    }
                }
            },
        )
        mqttManager = manager
        DppMqttHolder.setManager(manager)
        keepAliveScope.launch { restartMqtt() }
    }

    private fun restartMqtt() {
        // A blank device id makes the manager restart with a null config.
        val mId = preferences.machineDeviceId.trim()
        val host = "mqtt-broker.example"
        if (mId.isBlank() || host.isBlank()) {
            mqttManager?.restart(null)
            return
        }
        mqttManager?.restart(
            DppMqttPresenceManager.MqttConfig(
                host,
                BuildConfig.DEFAULT_MQTT_PORT,
                "YOUR_MQTT_USERNAME",
                "YOUR_MQTT_PASSWORD",
                mId,
            ),
        )
    }

    /**
     * MQTT online → one heartbeat right away.
     * MQTT offline → after a short delay, heartbeats reporting MQTT offline, with retry.
     * The heartbeat itself is never stopped here.
     */
    @Synchronized
    private fun onMqttConnectionChanged(connected: Boolean) {
        // Only real changes go through. The field starts as null, so the first report always
        // passes.
        if (lastPresenceSyncedConnected == connected) return
        lastPresenceSyncedConnected = connected
        // Cancelling here drops a pending offline report, so a reconnect during the 5 s debounce
        // means offline is never sent.
        mqttSyncOfflineJob?.cancel()

        // In "http" mode only reconnects cause a heartbeat, and losing MQTT is not reported.
        if (preferences.presenceMode == "http") {
            if (connected) {
                keepAliveScope.launch {
                    runCatching { DppHeartbeatHolder.reporter?.sendOnce(true, true) }
                }
            }
            return
        }

        if (connected) {
            keepAliveScope.launch {
                runCatching { DppHeartbeatHolder.reporter?.sendOnce(true, true) }
            }
        } else {
            // Report MQTT offline via heartbeat, up to 6 attempts with growing pauses.
            mqttSyncOfflineJob = keepAliveScope.launch {
                delay(5_000L)  // small debounce — ignore sub-5s flaps
                repeat(6) {
                    val ok = runCatching {
                        // A missing reporter counts as a failed attempt, so the loop keeps
                        // retrying.
                        DppHeartbeatHolder.reporter?.sendOnce(false, false) ?: false
                    }.getOrDefault(false)
                    if (ok) return@launch
                    // The pauses after attempts 1 to 6 are 400, 800, 1200, 1600, 2000 and 2400 ms.
                    delay(400L * (it + 1))
                }
            }
        }
    }

    private fun startNetworkKeepAliveLoop() {
        keepAliveScope.launch {
            delay(2_500L)
            // This starts as false, so the first tick that sees a validated network is treated as
            // a recovery.
            var lastValidated = false
            while (isActive) {
                try {
                    DppNetworkKeepAlive.tick(this@DppApp, preferences)
                    val validated = DppNetworkKeepAlive.hasValidatedNetwork(this@DppApp)
                    // Recovery is acted on only when the state changes from unvalidated to
                    // validated, not on every validated tick.
                    if (validated && !lastValidated) {
                        Log.i(TAG, "network recovered → soft recovery")
                        if (preferences.presenceMode != "mqtt") {
                            runCatching { DppHeartbeatHolder.reporter?.sendOnce() }
                        }
                        if (!DppMqttHolder.connected) {
                            // The delay gives MQTT time to reconnect by itself. Both conditions
                            // are checked again before forcing a restart.
                            delay(2_000L)
                            if (!DppMqttHolder.connected && DppNetworkKeepAlive.hasValidatedNetwork(this@DppApp)) {
                                Log.w(TAG, "MQTT still offline after restore → restart")
                                restartMqtt()
                            }
                        }
                    }
                    lastValidated = validated
                    ensureHeartbeatRunning()
                } catch (e: Exception) {
                    Log.w(TAG, "keep-alive tick: ${e.message}")
                }
                delay(KEEPALIVE_INTERVAL_MS)
            }
        }
    }

    /**
     * Both locks share one try block, so if the wake lock fails, the Wi-Fi lock is never
     * attempted.
     */
    private fun acquireKeepAliveLocks() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "DppApp::KeepAwakeLock"
            ).apply {
                // With reference counting off, acquiring again does not stack, and a single
                // release would free the lock.
                setReferenceCounted(false)
                // The lock is acquired with no timeout, so it stays held until something releases
                // it.
                acquire()
            }

            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wm.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "DppApp::KeepWifiAliveLock"
            ).apply {
                setReferenceCounted(false)
                acquire()
            }
            Log.i(TAG, "Keep-alive WakeLock and WifiLock acquired")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire keep-alive locks: ${e.message}")
        }
    }

    companion object {
        /**
         * This is the pause between keep-alive ticks. The first tick runs 2.5 s after startup.
         */
        private const val KEEPALIVE_INTERVAL_MS = 60_000L
        private const val TAG = "DppApp"
    }
}
