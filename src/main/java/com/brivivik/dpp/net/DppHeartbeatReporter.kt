/*
 * Periodically POSTs a JSON heartbeat describing this machine to a server and folds the reply back
 * into DppPreferences. start launches two coroutines on one IO scope: a main loop that sends at
 * the configured interval, and a watchdog that sends extra heartbeats while the last success is
 * stale. Both call sendOnce. sendOnce builds the body from preferences, including revisions,
 * pending reboot and clear-credits acknowledgements, and the prize config when it is marked dirty.
 * It then applies the 2xx reply: identifiers, presence and interval settings, remote commands, app
 * settings and prize dispense config. lastError and lastOkAtMs are shared status that sendOnce
 * writes and the watchdog reads.
 */
package com.brivivik.dpp.net

import android.util.Log
import com.brivivik.dpp.BuildConfig
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.DeviceReboot
import com.brivivik.dpp.hardware.DppRemoteClearCredits
import com.brivivik.dpp.hardware.DppRemoteReboot
import com.brivivik.dpp.hardware.DppScheduleReboot
import com.brivivik.dpp.ui.coin.CoinPayQr
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The scope lives as long as the instance; stop cancels only the two jobs, so start can launch
 * fresh loops on the same scope afterwards.
 */
class DppHeartbeatReporter(private val preferences: DppPreferences) {

    @Volatile
    var lastError: String? = null
        private set

    /**
     * Wall-clock time of the latest 2xx heartbeat, 0 until the first one, so the watchdog sees the
     * state as stale until a send succeeds.
     */
    @Volatile
    var lastOkAtMs: Long = 0L
        private set

    /**
     * SupervisorJob keeps a failure in one launched loop from cancelling the other loop or the
     * scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Handles let start skip relaunching live loops and let stop cancel them.
     */
    private var job: Job? = null
    private var cmdPollJob: Job? = null

    fun start() {
        // Returns early while the main loop is alive, so repeated start calls don't stack loops;
        // the watchdog is only checked and launched when this guard passes.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // Both branches end up reporting DppMqttHolder.connected, because sendOnce falls
                // back to it when mqttConnected is null.
                if (preferences.presenceMode == "mqtt") {
                    // runCatching keeps an exception from sendOnce from ending the loop; sendOnce
                    // also records its own failures in lastError.
                    runCatching { sendOnce(online = true, mqttConnected = DppMqttHolder.connected) }
                } else {
                    runCatching { sendOnce(online = true) }
                }
                // The interval is re-read every cycle, so a heartbeat_interval_sec applied from a
                // reply takes effect at the next wait; for example, a stored 30 becomes 30_000 ms
                // after clamping to the allowed range.
                delay(
                    preferences.heartbeatIntervalSec
                        .coerceIn(DppPreferences.MIN_HEARTBEAT_INTERVAL_SEC, DppPreferences.MAX_HEARTBEAT_INTERVAL_SEC) * 1000L,
                )
            }
        }
        if (cmdPollJob?.isActive != true) {
            // Extra heartbeat whenever the last successful one is older than 12 s.
            cmdPollJob = scope.launch {
                // The first check waits 10 s, leaving time for the main loop's first send to set
                // lastOkAtMs.
                delay(10_000L)
                while (isActive) {
                    // While sync is paused, no extra send is tried; sendOnce would return false
                    // immediately anyway.
                    if (!preferences.syncPaused) {
                        // Example: with a 60 s interval, a check 15 s after a success finds 15_000
                        // ≥ 12_000 and sends, so extra heartbeats go out about every 15 s between
                        // regular ones.
                        val stale = System.currentTimeMillis() - lastOkAtMs
                        if (stale >= 12_000L) {
                            // online is omitted and defaults to true.
                            runCatching { sendOnce(mqttConnected = DppMqttHolder.connected) }
                        }
                    }
                    delay(15_000L)
                }
            }
        }
    }

    /**
     * Cancellation lands at the loops' next suspension point, so a send already blocked in HTTP
     * I/O runs to its end before the loop exits.
     */
    fun stop() {
        job?.cancel()
        job = null
        cmdPollJob?.cancel()
        cmdPollJob = null
    }

    fun restart() {
        stop()
        start()
    }

    /**
     * Returns true only when the server answers 2xx, even if that reply fails to parse. It returns
     * false when sync is paused, the device id is blank, the status is non-2xx or the exchange
     * throws. It runs on Dispatchers.IO because the connection calls block.
     */
    suspend fun sendOnce(online: Boolean = true, mqttConnected: Boolean? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Early exits record a reason in lastError and leave lastOkAtMs unchanged, so the
            // watchdog keeps treating the state as stale.
            if (preferences.syncPaused) {
                lastError = "已暫停同步"
                return@withContext false
            }
            // The endpoint comes from the stored environment key each call, so switching
            // environments affects the next send without a restart.
            val env = HeartbeatEnv.fromPrefsKey(preferences.heartbeatEnv)
            val urlStr = env.heartbeatUrl
            val deviceId = preferences.machineDeviceId
            if (deviceId.isBlank()) {
                lastError = "無 device_id"
                return@withContext false
            }
            // Revision and dirty flag are snapshotted before sending; the checks after the reply
            // compare against these to avoid clearing a config saved mid-request.
            val revision = preferences.prizeConfigRevision
            val settingsRev = preferences.settingsRev
            val dirty = preferences.prizeConfigDirty
            val mqttUp = mqttConnected ?: DppMqttHolder.connected
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("prize_config_revision", revision)
                .put("settings_rev", settingsRev)
                .put("online", online)
                .put("mqtt_connected", mqttUp)
                .put("reboot_capability", DeviceReboot.capability())
            // A stored reboot acknowledgement rides along on every heartbeat until
            // DppRemoteReboot.onHeartbeatAcked clears it; its result goes out only together with a
            // nonce.
            val rebootAckNonce = preferences.pendingRebootAckNonce.trim()
            if (rebootAckNonce.isNotEmpty()) {
                body.put("reboot_ack", rebootAckNonce)
                val rebootAckResult = preferences.pendingRebootAckResult.trim()
                if (rebootAckResult.isNotEmpty()) {
                    body.put("reboot_ack_result", rebootAckResult)
                }
            }
            // Clear-credits acknowledgements follow the same resend-until-confirmed pattern as the
            // reboot acknowledgement above.
            val clearCreditsAckNonce = preferences.pendingClearCreditsAckNonce.trim()
            if (clearCreditsAckNonce.isNotEmpty()) {
                body.put("clear_credits_ack", clearCreditsAckNonce)
                val clearCreditsAckResult = preferences.pendingClearCreditsAckResult.trim()
                if (clearCreditsAckResult.isNotEmpty()) {
                    body.put("clear_credits_ack_result", clearCreditsAckResult)
                }
            }
            // The local prize config is attached only when dirty; if building it throws, the field
            // is dropped and the rest of the heartbeat is still sent.
            if (dirty) {
                runCatching {
                    val cfg = JSONObject()
                    // List values are wrapped in JSONArray so they serialize as JSON arrays; other
                    // values go in unchanged.
                    preferences.prizeDispensePayload().forEach { (key, value) ->
                        when (value) {
                            is List<*> -> cfg.put(key, JSONArray(value))
                            else -> cfg.put(key, value)
                        }
                    }
                    body.put("prize_dispense", cfg)
                }
            }
            val jsonBody = body.toString()
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(urlStr).openConnection() as HttpURLConnection)
                conn.apply {
                    requestMethod = "POST"
                    // Connect and read each time out after 12 s, and either timeout surfaces as an
                    // exception caught below.
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                // use closes the writer, flushing the body and closing the request stream before
                // responseCode is read.
                OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(jsonBody) }
                val code = conn.responseCode
                // Error replies are read from errorStream, which may be null; orEmpty then yields
                // an empty text.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.let { BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).readText() }
                    .orEmpty()
                if (code in 200..299) {
                    runCatching {
                        val obj = JSONObject(text)
                        // The id may arrive as a number or a numeric string: "42" gives 42, while
                        // "abc" or a missing id gives 0. Non-positive ids are ignored, so the
                        // stored row id is kept.
                        val serverId = when {
                            obj.opt("id") is Number ->
                                (obj.opt("id") as Number).toInt()
                            else ->
                                obj.optString("id", "").trim().toIntOrNull() ?: 0
                        }
                        if (serverId > 0) {
                            preferences.machineRowId = serverId
                        }
                        if (obj.has("fa_wawa_device_id")) {
                            // Null, non-positive or non-numeric values store an empty id. A string
                            // such as " 0017 " is stored trimmed as "0017", not renormalised,
                            // while the number 17 becomes "17".
                            val faId = when (val v = obj.opt("fa_wawa_device_id")) {
                                null, JSONObject.NULL -> ""
                                is Number -> {
                                    val l = v.toLong()
                                    if (l > 0L) l.toString() else ""
                                }
                                else -> {
                                    val t = v.toString().trim()
                                    if ((t.toLongOrNull() ?: 0L) > 0L) t else ""
                                }
                            }
                            preferences.faWawaDeviceId = faId
                        }
                        // The check reads the stored row id, so an id saved by an earlier
                        // heartbeat also triggers the QR cache refresh; errors are logged and
                        // parsing continues.
                        if (preferences.machineRowId > 0) {
                            try {
                                CoinPayQr.refreshCacheIfNeeded(preferences.appContext(), preferences)
                            } catch (err: Exception) {
                                Log.w(TAG, "pay QR cache", err)
                            }
                        }
                        if (obj.has("presence_mode")) {
                            // The mode is normalised and written only when it differs; the main
                            // loop reads it on its next cycle.
                            val next = DppPreferences.normalizePresenceMode(
                                obj.optString("presence_mode", "http"),
                            )
                            if (next != preferences.presenceMode) {
                                preferences.presenceMode = next
                                Log.i(TAG, "presence_mode → $next")
                            }
                        }
                        if (obj.has("heartbeat_interval_sec")) {
                            // A non-integer value falls back to the current interval, so
                            // normalisation then sees an unchanged value.
                            val next = DppPreferences.normalizeHeartbeatIntervalSec(
                                obj.optInt("heartbeat_interval_sec", preferences.heartbeatIntervalSec),
                            )
                            if (next != preferences.heartbeatIntervalSec) {
                                preferences.heartbeatIntervalSec = next
                                Log.i(TAG, "heartbeat_interval_sec → $next")
                            }
                        }
                        val pendingReboot = obj.optString("pending_reboot_nonce", "").trim()
                        if (pendingReboot.isNotEmpty()) {
                            // A pending reboot nonce from the server goes to DppRemoteReboot,
                            // which decides how to act on it.
                            DppRemoteReboot.handlePendingNonce(
                                preferences.appContext(),
                                preferences,
                                pendingReboot,
                            )
                        }
                        // The acknowledgement is cleared once the server's pending nonce differs
                        // from the one sent, empty included; if the server still reports the same
                        // nonce, the ack is sent again next time.
                        if (rebootAckNonce.isNotEmpty() &&
                            obj.optString("pending_reboot_nonce", "").trim() != rebootAckNonce
                        ) {
                            DppRemoteReboot.onHeartbeatAcked(preferences)
                        }
                        val pendingClearCredits = obj.optString("pending_clear_credits_nonce", "").trim()
                        if (pendingClearCredits.isNotEmpty()) {
                            DppRemoteClearCredits.handlePendingNonce(
                                preferences,
                                pendingClearCredits,
                            )
                        }
                        // Same clearing rule for clear-credits: the acknowledgement stays stored
                        // while the server keeps reporting the nonce it answers.
                        if (clearCreditsAckNonce.isNotEmpty() &&
                            obj.optString("pending_clear_credits_nonce", "").trim() != clearCreditsAckNonce
                        ) {
                            DppRemoteClearCredits.onHeartbeatAcked(preferences)
                        }
                        // App settings are applied only when the reply carries settings_rev. Each
                        // optional field is passed as null when its key is absent, so
                        // applyRemoteAppSettings can tell absent from empty.
                        if (obj.has("settings_rev")) {
                            val rev = obj.optLong("settings_rev", 0L)
                            val navVisible = when {
                                // show_nav_bar accepts a boolean or a number, where 0 means
                                // hidden; any other type goes through optBoolean, which falls back
                                // to the current setting.
                                obj.has("show_nav_bar") -> when (val v = obj.opt("show_nav_bar")) {
                                    is Boolean -> v
                                    is Number -> v.toInt() != 0
                                    else -> obj.optBoolean("show_nav_bar", preferences.showSystemNavigationBar)
                                }
                                else -> null
                            }
                            val adminPassword = if (obj.has("admin_password")) {
                                obj.optString("admin_password", "")
                            } else {
                                null
                            }
                            // presence_mode and heartbeat_interval_sec are passed here raw as
                            // well, even though they were already normalised and stored above.
                            val remotePresenceMode = if (obj.has("presence_mode")) {
                                obj.optString("presence_mode", "")
                            } else {
                                null
                            }
                            val remoteHeartbeatSec = if (obj.has("heartbeat_interval_sec")) {
                                obj.optInt("heartbeat_interval_sec")
                            } else {
                                null
                            }
                            val remoteScheduleEnabled = when {
                                obj.has("schedule_reboot_enabled") -> when (val v = obj.opt("schedule_reboot_enabled")) {
                                    is Boolean -> v
                                    is Number -> v.toInt() != 0
                                    else -> obj.optBoolean(
                                        "schedule_reboot_enabled",
                                        preferences.scheduleRebootEnabled,
                                    )
                                }
                                else -> null
                            }
                            val remoteScheduleHhmm = if (obj.has("schedule_reboot_hhmm")) {
                                obj.optString("schedule_reboot_hhmm", "")
                            } else {
                                null
                            }
                            val appSettingsDirty = preferences.applyRemoteAppSettings(
                                adminPassword,
                                navVisible,
                                rev,
                                remotePresenceMode,
                                remoteHeartbeatSec,
                                remoteScheduleEnabled,
                                remoteScheduleHhmm,
                            )
                            // Follow-up work runs only when applyRemoteAppSettings reports a
                            // change. The UI bridge, a nullable callback, receives the stored
                            // value after applying rather than the raw reply value.
                            if (appSettingsDirty) {
                                Log.i(TAG, "app settings applied from TGA rev=$rev")
                                navVisible?.let {
                                    try {
                                        DppRemoteUiBridge.onShowNavigationBarChanged?.invoke(
                                            preferences.showSystemNavigationBar,
                                        )
                                    } catch (err: Exception) {
                                        Log.w(TAG, "nav bar UI bridge", err)
                                    }
                                }
                                try {
                                    // Scheduled reboot is resynced after any applied settings
                                    // change, since the schedule fields may have changed; failures
                                    // are logged only.
                                    DppScheduleReboot.sync(preferences.appContext(), preferences)
                                } catch (err: Exception) {
                                    Log.w(TAG, "schedule reboot sync", err)
                                }
                            }
                        }
                        if (obj.has("prize_dispense") && !obj.isNull("prize_dispense")) {
                            val pd = obj.getJSONObject("prize_dispense")
                            // Five grand lanes default to devices 3..7. Present entries are
                            // clamped to 1..8, and missing ones take the default: [2, 12] gives
                            // [2, 8, 5, 6, 7].
                            val grandLaneDevices = IntArray(5)
                            val laneArr = pd.optJSONArray("grand_lane_devices")
                            for (i in 0 until 5) {
                                grandLaneDevices[i] =
                                    if (laneArr != null) {
                                        laneArr.optInt(i, i + 3).coerceIn(1, 8)
                                    } else {
                                        i + 3
                                    }
                            }
                            // The revision comes from the payload itself, else from the top-level
                            // prize_config_revision, else 0.
                            val revisionFromPayload = when {
                                pd.has("revision") -> pd.optLong("revision", 0L)
                                obj.has("prize_config_revision") ->
                                    obj.optLong("prize_config_revision", 0L)
                                else -> 0L
                            }
                            val gv = if (pd.has("grand_vending") && !pd.isNull("grand_vending")) {
                                pd.optJSONObject("grand_vending")
                            } else {
                                null
                            }
                            // When grand_vending is absent, these fall back to false, empty
                            // strings and 0, and those defaults still reach
                            // applyPrizeDispenseFromServer below.
                            val grandVendingEnabled = gv?.optBoolean("enabled", false) ?: false
                            val grandMerchantName = gv?.optString("merchant_name").orEmpty()
                            val grandMerchantId = gv?.optString("merchant_id").orEmpty()
                            val grandCabinetId = gv?.optLong("cabinet_id", 0L) ?: 0L
                            val grandCabinetLabel = gv?.optString("cabinet_label").orEmpty()
                            val laneCabinetArr = gv?.optJSONArray("lane_cabinets")
                            val laneLabelArr = gv?.optJSONArray("lane_labels")
                            // Lane cabinet ids below 0 become 0, and any lane missing from the
                            // array gets 0 and an empty label.
                            val laneCabinets = LongArray(5) { i ->
                                laneCabinetArr?.optLong(i, 0L)?.coerceAtLeast(0L) ?: 0L
                            }
                            val laneLabels = Array(5) { i -> laneLabelArr?.optString(i).orEmpty() }
                            val allLanesCabinet = gv?.optLong("all_lanes_cabinet", 0L) ?: 0L
                            val allLanesLabel = gv?.optString("all_lanes_label").orEmpty()
                            // Grand vending settings are written only when the reply carries a
                            // grand_vending object.
                            if (gv != null) {
                                preferences.applyGrandVendingFromServer(
                                    grandVendingEnabled,
                                    grandMerchantName,
                                    grandMerchantId,
                                    grandCabinetId,
                                    grandCabinetLabel,
                                    laneCabinets,
                                    laneLabels,
                                    allLanesCabinet,
                                    allLanesLabel,
                                )
                            }
                            // Attract labels are applied when any of the three keys is present;
                            // keys that are absent become empty strings.
                            if (pd.has("attract_labels") ||
                                pd.has("attract_all_label") ||
                                pd.has("attract_small_label")
                            ) {
                                val attractArr = pd.optJSONArray("attract_labels")
                                val attractLabels = Array(5) { i -> attractArr?.optString(i).orEmpty() }
                                preferences.applyAttractLabelsFromServer(
                                    attractLabels,
                                    pd.optString("attract_all_label").orEmpty(),
                                    pd.optString("attract_small_label").orEmpty(),
                                )
                            }
                            // Missing keys take fixed defaults, except round_seconds and
                            // coin_start_enabled, which keep the current local values.
                            val applied = preferences.applyPrizeDispenseFromServer(
                                pd.optInt("small_prize_device", 1),
                                grandLaneDevices,
                                pd.optInt("grand_all_lanes_device", 8),
                                pd.optBoolean("grand_failover_enabled", true),
                                pd.optInt("round_seconds", preferences.prizeRoundSeconds),
                                pd.optBoolean("coin_start_enabled", preferences.coinStartEnabled),
                                revisionFromPayload,
                                pd.optBoolean("small_prize_enabled", false),
                                grandVendingEnabled,
                                grandMerchantName,
                                grandMerchantId,
                                grandCabinetId,
                                grandCabinetLabel,
                            )
                            // A successful apply replaces the local config with the server's, so
                            // nothing is left to upload.
                            if (applied) {
                                preferences.prizeConfigDirty = false
                                Log.i(TAG, "prize_dispense applied from TGA rev=$revisionFromPayload")
                            }
                            if (grandVendingEnabled) {
                                Log.i(TAG, "grand_vending synced merchant=$grandMerchantName")
                            }
                        } else if (obj.has("prize_config_revision")) {
                            // Without a payload, a confirmed revision equal to the current local
                            // one shows the server holds this config, so the dirty flag is
                            // cleared.
                            val confirmedRevision = obj.optLong("prize_config_revision", 0L)
                            if (confirmedRevision > 0L &&
                                confirmedRevision == preferences.prizeConfigRevision &&
                                dirty
                            ) {
                                preferences.prizeConfigDirty = false
                            }
                        }
                    }.onFailure { Log.w(TAG, "parse heartbeat response", it) }
                    // Clears the flag captured before sending on any 2xx reply, even when parsing
                    // the reply failed, so the local prize config goes out once per successful
                    // exchange; a config saved while the request was in flight stays dirty.
                    if (dirty && preferences.prizeConfigRevision == revision) {
                        preferences.prizeConfigDirty = false
                    }
                    // Success bookkeeping runs even when parsing failed; the timestamp is also
                    // persisted in preferences.
                    lastError = null
                    lastOkAtMs = System.currentTimeMillis()
                    preferences.lastHeartbeatOkAtMs = lastOkAtMs
                    try {
                        // Queued offline uploads are flushed only after a successful heartbeat; a
                        // flush error is logged without changing the result.
                        DppOfflineUploadQueue.flush(preferences)
                    } catch (err: Exception) {
                        Log.w(TAG, "offline queue flush", err)
                    }
                    true
                } else {
                    // Only the first 120 characters of the error body are kept in lastError.
                    lastError = "HTTP $code ${text.take(120)}"
                    Log.w(TAG, "heartbeat fail: $lastError")
                    false
                }
            } catch (e: Exception) {
                // Covers connection failures, timeouts and a malformed URL; a blank exception
                // message falls back to a fixed text.
                lastError = e.message ?: "heartbeat error"
                Log.w(TAG, "heartbeat error", e)
                false
            } finally {
                // Runs on every path once a connection was opened, including non-2xx and exception
                // paths.
                conn?.disconnect()
            }
        }

    companion object {
        /**
         * Log tag shared by every message this class writes.
         */
        private const val TAG = "DppHeartbeat"
        const val INTERVAL_MS = 60_000L
    }
}
