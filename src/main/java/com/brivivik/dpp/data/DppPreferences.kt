/*
 * Keeps the machine's settings in one private SharedPreferences store and exposes each setting as
 * a property. Getters fill in defaults and often clamp or normalize the value; setters write
 * straight through. Server pushes are gated in two ways. App settings are written only when
 * `settingsRev` advances, and prize routing only when `prizeConfigRevision` advances. Vending and
 * attract-label pushes are stored only when they change the current `PrizeDispenseConfig`. Local
 * prize edits stamp a time-based revision and set a dirty flag for upload. The companion
 * normalizers are shared by getters, setters and remote-apply paths, so read and written values
 * follow the same rules.
 */
package com.brivivik.dpp.data

import android.content.Context
import android.provider.Settings
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import java.security.SecureRandom

/**
 * Every property goes back to `prefs` on each access, so values are not cached here. Two instances
 * over the same context see the same data.
 */
class DppPreferences(context: Context) {

    /**
     * Holding the application context instead of the one passed in keeps this object from pinning
     * the Activity or Service that created it. `generateDefaultDeviceId` also uses it.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Most setters use `apply()`, which updates the in-memory map at once and writes to disk in
     * the background. Only the two commit helpers below block until the write is done.
     */
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun appContext(): Context = appContext

    /**
     * The elvis fallback covers a null from `getString`, so callers always get a non-null
     * password.
     */
    var settingsPassword: String
        get() = prefs.getString(KEY_PASSWORD, DEFAULT_PASSWORD) ?: DEFAULT_PASSWORD
        set(value) = prefs.edit().putString(KEY_PASSWORD, value).apply()

    /**
     * Read together with `baudRate` by `applyHardwareSimulation` when the serial link is opened.
     */
    var serialPort: String
        get() = prefs.getString(KEY_PORT, DppProtocol.DEFAULT_PORT) ?: DppProtocol.DEFAULT_PORT
        set(value) = prefs.edit().putString(KEY_PORT, value).apply()

    var baudRate: Int
        get() = prefs.getInt(KEY_BAUD, DppProtocol.DEFAULT_BAUD)
        set(value) = prefs.edit().putInt(KEY_BAUD, value).apply()

    /** 是否顯示系統導航列（預設 false）。 */
    var showSystemNavigationBar: Boolean
        get() = prefs.getBoolean(KEY_SHOW_NAV, false)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_NAV, value).apply()

    /** 上次已套用之伺服器設定修訂編號；未設定時為 0。 */
    var settingsRev: Long
        get() = prefs.getLong(KEY_SETTINGS_REV, 0L).coerceAtLeast(0L)
        set(value) = prefs.edit().putLong(KEY_SETTINGS_REV, value.coerceAtLeast(0L)).apply()

    /**
     * 僅當 [serverRev] 大於本機已存之 [settingsRev] 時寫入遠端下發的設定，並更新 [settingsRev]。
     */
    fun applyRemoteAppSettings(
        adminPassword: String?,
        showNavBar: Boolean?,
        serverRev: Long,
        presenceMode: String? = null,
        heartbeatIntervalSec: Int? = null,
        scheduleRebootEnabled: Boolean? = null,
        scheduleRebootHhmm: String? = null,
    ): Boolean {
        // A negative server revision is treated as 0. Since `settingsRev` is never below 0, such a
        // push is always rejected by the next check.
        val sr = serverRev.coerceAtLeast(0L)
        // An equal or older revision is ignored, so re-delivering the same push is harmless.
        // Example: stored 7 and server 7 returns false; server 8 proceeds.
        if (sr <= settingsRev) return false
        // One editor collects every change plus the new revision, so they land together in a
        // single `apply()`.
        val ed = prefs.edit()
        // A null or blank password keeps the current one. Otherwise it is trimmed and cut to at
        // most 64 characters.
        val pw = adminPassword?.trim().orEmpty()
        if (pw.isNotEmpty()) ed.putString(KEY_PASSWORD, pw.take(64))
        if (showNavBar != null) ed.putBoolean(KEY_SHOW_NAV, showNavBar)
        // A blank mode is skipped. Any other value is normalized, so an unknown string such as
        // "ws" is stored as the default "http".
        if (!presenceMode.isNullOrBlank()) {
            ed.putString(KEY_PRESENCE_MODE, normalizePresenceMode(presenceMode))
        }
        // Zero or negative intervals are ignored. Positive ones are clamped to 30..3600, so 10 is
        // stored as 30 and 5000 as 3600.
        if (heartbeatIntervalSec != null && heartbeatIntervalSec > 0) {
            ed.putInt(KEY_HEARTBEAT_INTERVAL_SEC, normalizeHeartbeatIntervalSec(heartbeatIntervalSec))
        }
        if (scheduleRebootEnabled != null) {
            ed.putBoolean(KEY_SCHEDULE_REBOOT_ENABLED, scheduleRebootEnabled)
        }
        // Any non-null string is written after normalizing. An empty or malformed time is
        // therefore stored as "04:00", not skipped.
        if (scheduleRebootHhmm != null) {
            ed.putString(KEY_SCHEDULE_REBOOT_HHMM, normalizeScheduleRebootHhmm(scheduleRebootHhmm))
        }
        // The revision is recorded even when every optional field was null, so the same revision
        // will not be applied again.
        ed.putLong(KEY_SETTINGS_REV, sr)
        ed.apply()
        return true
    }

    /** 每日定時重啟開關。 */
    var scheduleRebootEnabled: Boolean
        get() = prefs.getBoolean(KEY_SCHEDULE_REBOOT_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_SCHEDULE_REBOOT_ENABLED, value).apply()

    /** 每日重啟時間，格式 HH:mm。 */
    var scheduleRebootHhmm: String
        get() = normalizeScheduleRebootHhmm(prefs.getString(KEY_SCHEDULE_REBOOT_HHMM, DEFAULT_SCHEDULE_REBOOT_HHMM))
        set(value) = prefs.edit().putString(KEY_SCHEDULE_REBOOT_HHMM, normalizeScheduleRebootHhmm(value)).apply()

    /** 上次執行定時重啟的日期。 */
    var lastScheduleRebootYmd: String
        get() = prefs.getString(KEY_LAST_SCHEDULE_REBOOT_YMD, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_SCHEDULE_REBOOT_YMD, value.trim()).apply()

    /** 在線狀態判斷來源（http/mqtt/dual）。 */
    var presenceMode: String
        get() = normalizePresenceMode(prefs.getString(KEY_PRESENCE_MODE, DEFAULT_PRESENCE_MODE))
        set(value) = prefs.edit().putString(KEY_PRESENCE_MODE, normalizePresenceMode(value)).apply()

    /** HTTP 心跳間隔秒數（預設 60，範圍 30~3600）。 */
    var heartbeatIntervalSec: Int
        get() = normalizeHeartbeatIntervalSec(prefs.getInt(KEY_HEARTBEAT_INTERVAL_SEC, DEFAULT_HEARTBEAT_INTERVAL_SEC))
        set(value) = prefs.edit().putInt(KEY_HEARTBEAT_INTERVAL_SEC, normalizeHeartbeatIntervalSec(value)).apply()

    /** 是否已詢問過電池優化設定。 */
    var batteryOptPromptedOnce: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_OPT_PROMPTED, false)
        set(value) = prefs.edit().putBoolean(KEY_BATTERY_OPT_PROMPTED, value).apply()

    /** 是否已詢問過系統通知權限。 */
    var notificationPermPromptedOnce: Boolean
        get() = prefs.getBoolean(KEY_NOTIF_PERM_PROMPTED, false)
        set(value) = prefs.edit().putBoolean(KEY_NOTIF_PERM_PROMPTED, value).apply()

    /**
     * Off unless explicitly enabled; `lastAutoUpdateYm` below stores the month of the last
     * automatic update.
     */
    var autoUpdateEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_UPDATE, value).apply()

    /** 上次自動更新的月份。 */
    var lastAutoUpdateYm: String
        get() = prefs.getString(KEY_AUTO_UPDATE_YM, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_AUTO_UPDATE_YM, value).apply()

    var updateApkUrl: String
        get() {
            // A missing key and a blank string are treated the same.
            val raw = prefs.getString(KEY_UPDATE_URL, null)?.trim().orEmpty()
            // The legacy address is swapped only on read; the stored value stays unchanged until
            // the setter runs.
            if (raw.isEmpty() || raw == LEGACY_UPDATE_URL) {
                return DEFAULT_UPDATE_URL
            }
            return raw
        }
        set(value) = prefs.edit().putString(KEY_UPDATE_URL, value.trim()).apply()

    /** 閒置多久後觸發吸引模式（秒，5~600）。 */
    var idleAttractSeconds: Int
        get() = prefs.getInt(KEY_IDLE_ATTRACT_SEC, DEFAULT_IDLE_ATTRACT_SEC).coerceIn(5, 600)
        set(value) = prefs.edit().putInt(KEY_IDLE_ATTRACT_SEC, value.coerceIn(5, 600)).apply()

    /** 是否暫停同步。 */
    var syncPaused: Boolean
        get() = prefs.getBoolean(KEY_SYNC_PAUSED, false)
        set(value) = prefs.edit().putBoolean(KEY_SYNC_PAUSED, value).apply()

    /** 機台現場 Wi-Fi SSID。 */
    var wifiSsid: String
        get() = prefs.getString(KEY_WIFI_SSID, DEFAULT_WIFI_SSID) ?: DEFAULT_WIFI_SSID
        set(value) = prefs.edit().putString(KEY_WIFI_SSID, value.trim()).apply()

    /** 機台現場 Wi-Fi 密碼。 */
    var wifiPassword: String
        get() = prefs.getString(KEY_WIFI_PASSWORD, DEFAULT_WIFI_PASSWORD) ?: DEFAULT_WIFI_PASSWORD
        set(value) = prefs.edit().putString(KEY_WIFI_PASSWORD, value).apply()

    /**
     * Wi-Fi 加密類型（0~3）；寫入時 1 一律存成 2。
     */
    var wifiPwdType: Int
        get() = prefs.getInt(KEY_WIFI_PWD_TYPE, DEFAULT_WIFI_PWD_TYPE)
        set(value) {
            // Out-of-range types are pulled to the ends, e.g. 5 becomes 3 and -1 becomes 0.
            val clamped = value.coerceIn(0, 3)
            // Type 1 is never stored; it is saved as 2. The getter returns the stored number
            // without clamping it again.
            prefs.edit().putInt(KEY_WIFI_PWD_TYPE, if (clamped == 1) 2 else clamped).apply()
        }

    /** 最近一次已套用的遠端重開機 nonce。 */
    var lastAppliedRebootNonce: String
        get() = prefs.getString(KEY_LAST_APPLIED_REBOOT_NONCE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_APPLIED_REBOOT_NONCE, value.trim()).apply()

    /** 待回 ACK 的重開機 nonce。 */
    var pendingRebootAckNonce: String
        get() = prefs.getString(KEY_PENDING_REBOOT_ACK_NONCE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PENDING_REBOOT_ACK_NONCE, value.trim()).apply()

    /** 待回 ACK 的結果。 */
    var pendingRebootAckResult: String
        get() = prefs.getString(KEY_PENDING_REBOOT_ACK_RESULT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PENDING_REBOOT_ACK_RESULT, value.trim()).apply()

    /** 本機最近一次已完成 ACK 的結果。 */
    var lastRebootAckResult: String
        get() = prefs.getString(KEY_LAST_REBOOT_ACK_RESULT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_REBOOT_ACK_RESULT, value.trim()).apply()

    /** 以 commit 同步寫入，確保立即落盤。 */
    fun commitPendingRebootAck(nonce: String, result: String) {
        // `commit()` writes synchronously, unlike the property setters, and both keys go into one
        // editor. The nonce and result therefore reach disk together before this returns.
        prefs.edit()
            .putString(KEY_PENDING_REBOOT_ACK_NONCE, nonce.trim())
            .putString(KEY_PENDING_REBOOT_ACK_RESULT, result.trim())
            .commit()
    }

    /** 最近一次已套用的遠端清點數 nonce。 */
    var lastAppliedClearCreditsNonce: String
        get() = prefs.getString(KEY_LAST_APPLIED_CLEAR_CREDITS_NONCE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_APPLIED_CLEAR_CREDITS_NONCE, value.trim()).apply()

    /** 待回 ACK 的清點數 nonce。 */
    var pendingClearCreditsAckNonce: String
        get() = prefs.getString(KEY_PENDING_CLEAR_CREDITS_ACK_NONCE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PENDING_CLEAR_CREDITS_ACK_NONCE, value.trim()).apply()

    /** 待回 ACK 的結果。 */
    var pendingClearCreditsAckResult: String
        get() = prefs.getString(KEY_PENDING_CLEAR_CREDITS_ACK_RESULT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PENDING_CLEAR_CREDITS_ACK_RESULT, value.trim()).apply()

    /** 本機最近一次清點數 ACK 結果。 */
    var lastClearCreditsAckResult: String
        get() = prefs.getString(KEY_LAST_CLEAR_CREDITS_ACK_RESULT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_CLEAR_CREDITS_ACK_RESULT, value.trim()).apply()

    /** 以 commit 同步寫入，確保立即落盤。 */
    fun commitPendingClearCreditsAck(nonce: String, result: String) {
        // Same synchronous pairing as the reboot ACK helper, for the clear-credits nonce and
        // result.
        prefs.edit()
            .putString(KEY_PENDING_CLEAR_CREDITS_ACK_NONCE, nonce.trim())
            .putString(KEY_PENDING_CLEAR_CREDITS_ACK_RESULT, result.trim())
            .commit()
    }

    /**
     * Stored flag only. It takes effect on the serial manager when `applyHardwareSimulation` runs.
     */
    var hardwareSimulation: Boolean
        get() = prefs.getBoolean(KEY_HW_SIM, false)
        set(value) = prefs.edit().putBoolean(KEY_HW_SIM, value).apply()

    /**
     * 將已存的 [hardwareSimulation] 套到 [serial]，再以已存的 [serialPort]／[baudRate] 開啟。
     * 會阻塞（[DppSerialManager.open]），請在 IO 執行緒呼叫。
     */
    fun applyHardwareSimulation(serial: DppSerialManager) {
        // The flag is set before `open` is called, so the mode is already in place when the port
        // is opened.
        serial.simulationEnabled = hardwareSimulation
        // Port and baud come from the stored properties, which fall back to the `DppProtocol`
        // defaults.
        serial.open(serialPort, baudRate)
    }

    /** 單輪秒數（10~300，預設 60）。 */
    var prizeRoundSeconds: Int
        get() = prefs.getInt(KEY_PRIZE_ROUND_SEC, DEFAULT_PRIZE_ROUND_SEC).coerceIn(10, 300)
        set(value) = prefs.edit().putInt(KEY_PRIZE_ROUND_SEC, value.coerceIn(10, 300)).apply()

    /** 心跳／API 環境：production | uat | app_test */
    var heartbeatEnv: String
        get() {
            // A stored environment is returned as is. The setter already normalized it to one of
            // three values.
            val raw = prefs.getString(KEY_HEARTBEAT_ENV, null)?.trim().orEmpty()
            if (raw.isNotEmpty()) return raw
            // With no environment stored, the value is inferred from the legacy heartbeat URL key,
            // if one is still present.
            val legacy = prefs.getString(KEY_HEARTBEAT_URL, "")?.trim().orEmpty()
            // The host substrings decide the environment. A legacy URL matching neither, or no URL
            // at all, yields "production".
            if (legacy.contains("apptest.backend.example", ignoreCase = true)) return "app_test"
            if (legacy.contains("uat.backend.example", ignoreCase = true)) return "uat"
            return "production"
        }
        set(value) {
            // Input is trimmed and lowercased before matching, so "App-Test" maps to "app_test"
            // and an unknown value such as "staging" maps to "production".
            val v = value.trim().lowercase()
            val normalized = when (v) {
                "uat" -> "uat"
                "app_test", "apptest", "app-test" -> "app_test"
                else -> "production"
            }
            // Removing the legacy URL key in the same edit means later reads never fall back to
            // URL inference.
            prefs.edit().putString(KEY_HEARTBEAT_ENV, normalized).remove(KEY_HEARTBEAT_URL).apply()
        }

    /**
     * Reads and writes the raw legacy key that the `heartbeatEnv` getter consults only when no
     * environment is stored.
     */
    @Deprecated("Use heartbeatEnv")
    var heartbeatUrl: String
        get() = prefs.getString(KEY_HEARTBEAT_URL, "")?.trim().orEmpty()
        set(value) = prefs.edit().putString(KEY_HEARTBEAT_URL, value.trim()).apply()

    /** 小獎／大獎出獎裝置與兌物設定。 */
    var prizeDispenseConfig: PrizeDispenseConfig
        get() {
            // There are five lanes, keyed with suffixes 1..5. Each defaults to device i+3, so the
            // defaults are 3,4,5,6,7, and each is clamped to 1..8.
            val lanes = IntArray(5) { i -> prefs.getInt(KEY_GRAND_LANE_PREFIX + (i + 1), i + 3).coerceIn(1, 8) }
            // Per-lane cabinet ids default to 0 and are clamped to be non-negative. Labels default
            // to empty strings.
            val vCab = LongArray(5) { i -> prefs.getLong(KEY_GRAND_VEND_LANE_CAB_PREFIX + (i + 1), 0L).coerceAtLeast(0L) }
            val vLbl = Array(5) { i -> prefs.getString(KEY_GRAND_VEND_LANE_LABEL_PREFIX + (i + 1), "").orEmpty() }
            val aLbl = Array(5) { i -> prefs.getString(KEY_ATTRACT_LANE_LABEL_PREFIX + (i + 1), "").orEmpty() }
            // `grandVendingCabinetId` is read without clamping. The setter clamps it when writing.
            return PrizeDispenseConfig(
                smallPrizeEnabled = prefs.getBoolean(KEY_SMALL_PRIZE_ENABLED, false),
                smallPrizeDevice = prefs.getInt(KEY_SMALL_DEVICE, 1).coerceIn(1, 8),
                grandLaneDevices = lanes,
                grandAllLanesDevice = prefs.getInt(KEY_GRAND_ALL, 8).coerceIn(1, 8),
                grandFailoverEnabled = prefs.getBoolean(KEY_GRAND_FAILOVER, true),
                grandVendingEnabled = prefs.getBoolean(KEY_GRAND_VEND_ENABLED, false),
                grandVendingMerchantName = prefs.getString(KEY_GRAND_VEND_MERCHANT_NAME, "").orEmpty(),
                grandVendingMerchantId = prefs.getString(KEY_GRAND_VEND_MERCHANT_ID, "").orEmpty(),
                grandVendingCabinetId = prefs.getLong(KEY_GRAND_VEND_CABINET_ID, 0L),
                grandVendingCabinetLabel = prefs.getString(KEY_GRAND_VEND_CABINET_LABEL, "").orEmpty(),
                grandVendingLaneCabinets = vCab,
                grandVendingLaneLabels = vLbl,
                grandVendingAllCabinet = prefs.getLong(KEY_GRAND_VEND_ALL_CABINET, 0L).coerceAtLeast(0L),
                grandVendingAllLabel = prefs.getString(KEY_GRAND_VEND_ALL_LABEL, "").orEmpty(),
                attractLaneLabels = aLbl,
                attractAllLabel = prefs.getString(KEY_ATTRACT_ALL_LABEL, "").orEmpty(),
                attractSmallLabel = prefs.getString(KEY_ATTRACT_SMALL_LABEL, "").orEmpty(),
            )
        }
        set(value) {
            // One editor carries every key and a single `apply()` closes it. Failover is stored as
            // false whenever vending is enabled or `hasAnyVendingMapping()` reports a mapping,
            // whatever the passed `grandFailoverEnabled` says.
            val ed = prefs.edit()
                .putBoolean(KEY_SMALL_PRIZE_ENABLED, value.smallPrizeEnabled)
                .putInt(KEY_SMALL_DEVICE, value.smallPrizeDevice.coerceIn(1, 8))
                .putInt(KEY_GRAND_ALL, value.grandAllLanesDevice.coerceIn(1, 8))
                .putBoolean(
                    KEY_GRAND_FAILOVER,
                    if (value.grandVendingEnabled || value.hasAnyVendingMapping()) false
                    else value.grandFailoverEnabled,
                )
                .putBoolean(KEY_GRAND_VEND_ENABLED, value.grandVendingEnabled)
                .putString(KEY_GRAND_VEND_MERCHANT_NAME, value.grandVendingMerchantName.trim())
                .putString(KEY_GRAND_VEND_MERCHANT_ID, value.grandVendingMerchantId.trim())
                .putLong(KEY_GRAND_VEND_CABINET_ID, value.grandVendingCabinetId.coerceAtLeast(0L))
                .putString(KEY_GRAND_VEND_CABINET_LABEL, value.grandVendingCabinetLabel.trim())
                .putLong(KEY_GRAND_VEND_ALL_CABINET, value.grandVendingAllCabinet.coerceAtLeast(0L))
                .putString(KEY_GRAND_VEND_ALL_LABEL, value.grandVendingAllLabel.trim())
                .putString(KEY_ATTRACT_ALL_LABEL, value.attractAllLabel.trim())
                .putString(KEY_ATTRACT_SMALL_LABEL, value.attractSmallLabel.trim())
            // Only indices present in each array are written. With a shorter array, keys for the
            // missing lanes keep their earlier values, and the getter reads only suffixes 1..5.
            value.grandLaneDevices.forEachIndexed { i, d ->
                ed.putInt(KEY_GRAND_LANE_PREFIX + (i + 1), d.coerceIn(1, 8))
            }
            value.grandVendingLaneCabinets.forEachIndexed { i, cab ->
                ed.putLong(KEY_GRAND_VEND_LANE_CAB_PREFIX + (i + 1), cab.coerceAtLeast(0L))
            }
            value.grandVendingLaneLabels.forEachIndexed { i, lbl ->
                ed.putString(KEY_GRAND_VEND_LANE_LABEL_PREFIX + (i + 1), lbl.trim())
            }
            value.attractLaneLabels.forEachIndexed { i, lbl ->
                ed.putString(KEY_ATTRACT_LANE_LABEL_PREFIX + (i + 1), lbl.trim())
            }
            // Lane arrays are added to the same editor before this single `apply()`.
            ed.apply()
        }

    /** 投幣開始是否啟用。 */
    var coinStartEnabled: Boolean
        get() = prefs.getBoolean(KEY_COIN_START, false)
        set(value) = prefs.edit().putBoolean(KEY_COIN_START, value).apply()

    /** 介面語言代碼（預設 zh-TW）。 */
    var uiLocaleCode: String
        get() = prefs.getString(KEY_UI_LOCALE, "zh-TW")?.trim().orEmpty().ifEmpty { "zh-TW" }
        set(value) = prefs.edit().putString(KEY_UI_LOCALE, value.trim()).apply()

    /** 本機點數。 */
    var creditCoins: Int
        get() = prefs.getInt(KEY_CREDIT_COINS, 0).coerceAtLeast(0)
        set(value) = prefs.edit().putInt(KEY_CREDIT_COINS, value.coerceAtLeast(0)).apply()

    /** 發放設定修訂編號；本機修改時為目前時間（ms）。 */
    var prizeConfigRevision: Long
        get() = prefs.getLong(KEY_PRIZE_CONFIG_REV, 0L).coerceAtLeast(0L)
        set(value) = prefs.edit().putLong(KEY_PRIZE_CONFIG_REV, value.coerceAtLeast(0L)).apply()

    /** 本機儲存發放設定，並標記為待同步。 */
    fun savePrizeDispenseConfigLocal(
        config: PrizeDispenseConfig,
        roundSeconds: Int? = null,
        coinStartEnabled: Boolean? = null,
    ) {
        // These assignments each go through a property setter, so they are separate `apply()`
        // writes rather than one batch.
        prizeDispenseConfig = config
        if (roundSeconds != null) prizeRoundSeconds = roundSeconds
        if (coinStartEnabled != null) this.coinStartEnabled = coinStartEnabled
        // The local revision becomes wall-clock milliseconds. A server push must then carry a
        // larger revision to overwrite this edit in `applyPrizeDispenseFromServer`.
        prizeConfigRevision = System.currentTimeMillis()
        // Marks the config as awaiting upload. `applyPrizeDispenseFromServer` clears it when it
        // accepts a server revision.
        prizeConfigDirty = true
    }

    /**
     * Set by local saves and cleared by accepted server pushes.
     */
    var prizeConfigDirty: Boolean
        get() = prefs.getBoolean(KEY_PRIZE_DIRTY, false)
        set(value) = prefs.edit().putBoolean(KEY_PRIZE_DIRTY, value).apply()

    /** 上報用的發放設定內容。 */
    fun prizeDispensePayload(): Map<String, Any> {
        // The config is read once. The payload carries device routing, round length, coin start
        // and revision, but no vending or label fields. Lane devices are converted to a List.
        val c = prizeDispenseConfig
        return mapOf(
            "small_prize_enabled" to c.smallPrizeEnabled,
            "small_prize_device" to c.smallPrizeDevice,
            "grand_lane_devices" to c.grandLaneDevices.toList(),
            "grand_all_lanes_device" to c.grandAllLanesDevice,
            "grand_failover_enabled" to c.grandFailoverEnabled,
            "round_seconds" to prizeRoundSeconds,
            "coin_start_enabled" to coinStartEnabled,
            "revision" to prizeConfigRevision,
        )
    }

    /** 套用伺服器下發的發放設定；僅在 serverRevision 較新時寫入，兌物欄位沿用本機現值。 */
    fun applyPrizeDispenseFromServer(
        small: Int,
        grandLanes: IntArray,
        grandAll: Int,
        failover: Boolean,
        roundSeconds: Int,
        coinStartEnabled: Boolean,
        serverRevision: Long,
        smallPrizeEnabled: Boolean = false,
        grandVendingEnabled: Boolean = false,
        grandVendingMerchantName: String = "",
        grandVendingMerchantId: String = "",
        grandVendingCabinetId: Long = 0L,
        grandVendingCabinetLabel: String = "",
    ): Boolean {
        // A missing or non-positive server revision is always rejected.
        if (serverRevision <= 0L) return false
        // Rejected unless strictly newer than the local revision, which may be a local-edit
        // timestamp.
        if (serverRevision <= prizeConfigRevision) return false
        // Any lane array not of length 5 is replaced by the default devices 3..7. Otherwise each
        // entry is clamped to 1..8.
        val lanes = if (grandLanes.size == 5) {
            IntArray(5) { grandLanes[it].coerceIn(1, 8) }
        } else {
            intArrayOf(3, 4, 5, 6, 7)
        }
        // Vending and attract-label fields are copied from the current config; arrays are copied,
        // not shared. This push only replaces device routing.
        val old = prizeDispenseConfig
        // Failover is forced off if the pushed flag, the stored vending flag or an existing
        // mapping shows vending in use. The pushed `grandVendingEnabled` feeds only this test; the
        // stored vending flag comes from `old`.
        val cfg = PrizeDispenseConfig(
            smallPrizeEnabled = smallPrizeEnabled,
            smallPrizeDevice = small.coerceIn(1, 8),
            grandLaneDevices = lanes,
            grandAllLanesDevice = grandAll.coerceIn(1, 8),
            grandFailoverEnabled = if (grandVendingEnabled || old.grandVendingEnabled || old.hasAnyVendingMapping()) {
                false
            } else {
                failover
            },
            grandVendingEnabled = old.grandVendingEnabled,
            grandVendingMerchantName = old.grandVendingMerchantName,
            grandVendingMerchantId = old.grandVendingMerchantId,
            grandVendingCabinetId = old.grandVendingCabinetId,
            grandVendingCabinetLabel = old.grandVendingCabinetLabel,
            grandVendingLaneCabinets = old.grandVendingLaneCabinets.copyOf(),
            grandVendingLaneLabels = old.grandVendingLaneLabels.copyOf(),
            grandVendingAllCabinet = old.grandVendingAllCabinet,
            grandVendingAllLabel = old.grandVendingAllLabel,
            attractLaneLabels = old.attractLaneLabels.copyOf(),
            attractAllLabel = old.attractAllLabel,
            attractSmallLabel = old.attractSmallLabel,
        )
        // Config, round (clamped 10..300), coin start, revision and the dirty flag are written by
        // separate setters in this order.
        prizeDispenseConfig = cfg
        prizeRoundSeconds = roundSeconds.coerceIn(10, 300)
        this.coinStartEnabled = coinStartEnabled
        prizeConfigRevision = serverRevision
        // Clearing the flag after a newer server revision is accepted means pending local changes
        // are no longer marked for upload.
        prizeConfigDirty = false
        return true
    }

    /** 套用伺服器下發的大獎兌物櫃設定；無變更時回傳 false。 */
    fun applyGrandVendingFromServer(
        enabled: Boolean,
        merchantName: String,
        merchantId: String = "",
        cabinetId: Long = 0L,
        cabinetLabel: String = "",
        laneCabinets: LongArray = LongArray(5),
        laneLabels: Array<String> = Array(5) { "" },
        /** 全通道櫃 id；0 表示由各通道櫃推衍。 */
        allCabinet: Long = 0L,
        allLabel: String = "",
    ): Boolean {
        // The result is compared against `prev` at the end to decide whether anything is written.
        val prev = prizeDispenseConfig
        // Without a five-entry lane array, every lane is bound to `cabinetId`. Example: an empty
        // array with `cabinetId` 12 gives [12,12,12,12,12].
        val lanes = if (laneCabinets.size == 5) {
            LongArray(5) { laneCabinets[it].coerceAtLeast(0L) }
        } else {
            LongArray(5) { cabinetId.coerceAtLeast(0L) }
        }
        /** 未帶各通道標籤時，以 cabinetLabel 填入已綁定的通道。 */
        val labels = Array(5) { idx ->
            when {
                // Explicit per-lane labels win. Otherwise bound lanes borrow `cabinetLabel` and
                // unbound lanes get an empty label.
                laneLabels.size == 5 -> laneLabels[idx].trim()
                lanes[idx] > 0L -> cabinetLabel.trim()
                else -> ""
            }
        }
        // An explicit all-lanes cabinet wins. Example: `allCabinet` 0, lanes [12,12,12,12,12] and
        // `cabinetId` 12 give 12; if any lane is 0, the result is 0.
        val allCab = if (allCabinet > 0L) {
            allCabinet
        } else if (lanes.all { it > 0L } && cabinetId > 0L) {
            // 所有通道皆已綁定且有 cabinetId 時，以其作為全通道櫃。
            cabinetId
        } else {
            // Reached only when `allCabinet` is at most 0, so this always yields 0.
            allCabinet.coerceAtLeast(0L)
        }
        /** 未帶全通道標籤且全通道櫃即 cabinetId 時，沿用 cabinetLabel。 */
        val allLbl = allLabel.trim().ifEmpty {
            // With no explicit label, the all-lanes cabinet borrows `cabinetLabel` only when it is
            // the same id as `cabinetId`.
            if (allCab > 0L && allCab == cabinetId) cabinetLabel.trim() else ""
        }
        // Failover is forced off when vending is enabled or any lane or the all-lanes cabinet is
        // bound; otherwise the previous failover flag is kept.
        val next = prev.copy(
            grandVendingEnabled = enabled,
            grandVendingMerchantName = merchantName.trim(),
            grandVendingMerchantId = merchantId.trim(),
            grandVendingCabinetId = cabinetId.coerceAtLeast(0L),
            grandVendingCabinetLabel = cabinetLabel.trim(),
            grandVendingLaneCabinets = lanes,
            grandVendingLaneLabels = labels,
            grandVendingAllCabinet = allCab,
            grandVendingAllLabel = allLbl,
            grandFailoverEnabled = if (enabled || lanes.any { it > 0L } || allCab > 0L) {
                false
            } else {
                prev.grandFailoverEnabled
            },
        )
        // Uses `PrizeDispenseConfig` equality against `prev`. When they are equal, nothing is
        // written and false is returned.
        if (next == prev) return false
        prizeDispenseConfig = next
        return true
    }

    /** 套用伺服器下發的吸引畫面標籤；無變更時回傳 false。 */
    fun applyAttractLabelsFromServer(
        laneLabels: Array<String> = Array(5) { "" },
        allLabel: String = "",
        smallLabel: String = "",
    ): Boolean {
        val prev = prizeDispenseConfig
        // A label array not of length 5 clears all five lane labels, rather than keeping the old
        // ones.
        val lanes = Array(5) { idx ->
            if (laneLabels.size == 5) laneLabels[idx].trim() else ""
        }
        val next = prev.copy(
            attractLaneLabels = lanes,
            attractAllLabel = allLabel.trim(),
            attractSmallLabel = smallLabel.trim(),
        )
        // No write happens when the new labels equal the current config.
        if (next == prev) return false
        prizeDispenseConfig = next
        return true
    }

    /** 本機 device id；未設定時產生預設值並保存。 */
    var machineDeviceId: String
        get() {
            // A stored id is trimmed before it is returned.
            val raw = prefs.getString(KEY_MACHINE_DEVICE_ID, null)?.trim().orEmpty()
            if (raw.isNotEmpty()) return raw
            // On first read an id is generated and persisted, so this getter writes, and later
            // reads return the same value.
            val generated = generateDefaultDeviceId(appContext)
            prefs.edit().putString(KEY_MACHINE_DEVICE_ID, generated).apply()
            return generated
        }
        set(value) {
            val v = value.trim()
            // An invalid id throws `IllegalArgumentException` and nothing is stored. Input is
            // trimmed before both the check and the write.
            if (!isValidMachineDeviceId(v)) {
                throw IllegalArgumentException("device id must match /^[A-Za-z0-9_.:-]{3,64}$/")
            }
            prefs.edit().putString(KEY_MACHINE_DEVICE_ID, v).apply()
        }

    /** 讀取目前 device id，不產生預設值。 */
    fun peekMachineDeviceId(): String {
        // Unlike the property getter, this never generates or stores an id; it returns an empty
        // string when none is set.
        return prefs.getString(KEY_MACHINE_DEVICE_ID, null)?.trim().orEmpty()
    }

    /** Wawa 裝置 id；設為空字串時移除。 */
    var faWawaDeviceId: String
        get() = prefs.getString(KEY_FA_WAWA_DEVICE_ID, null)?.trim().orEmpty()
        set(value) {
            // A blank value removes the key instead of storing an empty string. The getter returns
            // an empty string either way.
            val v = value.trim()
            if (v.isEmpty()) {
                prefs.edit().remove(KEY_FA_WAWA_DEVICE_ID).apply()
            } else {
                prefs.edit().putString(KEY_FA_WAWA_DEVICE_ID, v).apply()
            }
        }

    /** 伺服器端機台列 id；0 表示未設定。 */
    var machineRowId: Int
        get() = prefs.getInt(KEY_MACHINE_ROW_ID, 0).coerceAtLeast(0)
        set(value) = prefs.edit().putInt(KEY_MACHINE_ROW_ID, value.coerceAtLeast(0)).apply()

    /** 最後一次心跳成功時間（epoch ms）。 */
    var lastHeartbeatOkAtMs: Long
        get() = prefs.getLong(KEY_LAST_HEARTBEAT_OK_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_HEARTBEAT_OK_MS, value.coerceAtLeast(0L)).apply()

    /** 以心跳成功時間與 TTL 判定目前機台是否在線。 */
    fun isHeartbeatOnline(nowMs: Long = System.currentTimeMillis(), ttlMs: Long = HEARTBEAT_ONLINE_TTL_MS): Boolean {
        // A zero timestamp means no heartbeat has ever succeeded, which counts as offline.
        val last = lastHeartbeatOkAtMs
        if (last <= 0L) return false
        // Online only when age is at least 0 and strictly below the TTL. With the default 180000
        // ms, an age of 179999 is online, while 180000 or a future timestamp is offline.
        val age = nowMs - last
        return age in 0L until ttlMs
    }

    /** 離線上傳佇列（JSON）。 */
    var offlineUploadQueueJson: String
        get() = prefs.getString(KEY_OFFLINE_UPLOAD_QUEUE, "")?.trim().orEmpty()
        set(value) = prefs.edit().putString(KEY_OFFLINE_UPLOAD_QUEUE, value).apply()

    /** 讀取遊玩紀錄。 */
    fun loadPlayHistory(): List<PlayHistoryEntry> =
        PlayHistoryCodec.decode(prefs.getString(KEY_PLAY_HISTORY, "").orEmpty())

    /** 新遊玩完成：置頂並只保留最近 10 筆。 */
    fun addPlayHistory(entry: PlayHistoryEntry) {
        // The new entry goes first and the list is cut to `MAX_ENTRIES`, so the oldest entries
        // drop off.
        val next = (listOf(entry) + loadPlayHistory()).take(PlayHistoryEntry.MAX_ENTRIES)
        prefs.edit().putString(KEY_PLAY_HISTORY, PlayHistoryCodec.encode(next)).apply()
    }

    /** 遊戲 QR HMAC 金鑰；若為空則回預設值。 */
    var machineHmacSecret: String
        get() {
            // A missing or blank stored secret reads as the default.
            val raw = prefs.getString(KEY_HMAC_SECRET, null)?.trim().orEmpty()
            return if (raw.isEmpty()) DEFAULT_HMAC_SECRET else raw
        }
        set(value) {
            val v = value.trim()
            // A blank input stores the default secret rather than an empty string.
            prefs.edit().putString(KEY_HMAC_SECRET, if (v.isEmpty()) DEFAULT_HMAC_SECRET else v).apply()
        }

    /** 取得下一個遊戲 QR 流水號（每次呼叫 +1）。 */
    fun nextQrSeq(): Int {
        // Starts at 1 and treats stored values below 1 as 1. Example: the first call returns 1 and
        // stores 2; the next returns 2.
        val cur = prefs.getInt(KEY_QR_SEQ, 1).coerceAtLeast(1)
        prefs.edit().putInt(KEY_QR_SEQ, cur + 1).apply()
        return cur
    }

    /**
     * 將 device id 還原為系統自動產生的預設值，並寫入 [KEY_MACHINE_DEVICE_ID]。
     */
    fun resetMachineDeviceIdToDefault(): String {
        // Overwrites any existing id. When ANDROID_ID qualifies, this restores the same id;
        // otherwise a new random id is stored.
        val v = generateDefaultDeviceId(appContext)
        prefs.edit().putString(KEY_MACHINE_DEVICE_ID, v).apply()
        return v
    }

    /**
     * Keys and defaults, plus normalizers also called from outside the instance.
     */
    companion object {
        /**
         * This is the file name of the store, so renaming it or any key below leaves earlier saved
         * values unread.
         */
        private const val PREFS = "dpp_prefs"
        private const val KEY_PASSWORD = "settings_password"
        private const val KEY_PORT = "serial_port"
        private const val KEY_BAUD = "serial_baud"
        private const val KEY_SHOW_NAV = "show_system_nav"
        private const val KEY_SETTINGS_REV = "app_settings_rev"
        private const val KEY_SCHEDULE_REBOOT_ENABLED = "schedule_reboot_enabled"
        private const val KEY_SCHEDULE_REBOOT_HHMM = "schedule_reboot_hhmm"
        private const val KEY_LAST_SCHEDULE_REBOOT_YMD = "last_schedule_reboot_ymd"
        private const val KEY_PRESENCE_MODE = "presence_mode"
        private const val KEY_HEARTBEAT_INTERVAL_SEC = "heartbeat_interval_sec"
        private const val KEY_BATTERY_OPT_PROMPTED = "battery_opt_prompted_once"
        private const val KEY_NOTIF_PERM_PROMPTED = "notif_perm_prompted_once"
        private const val KEY_AUTO_UPDATE = "auto_update_enabled"
        private const val KEY_AUTO_UPDATE_YM = "auto_update_ym"
        private const val KEY_UPDATE_URL = "update_apk_url"
        private const val KEY_IDLE_ATTRACT_SEC = "idle_attract_sec"
        private const val KEY_SYNC_PAUSED = "sync_paused"
        private const val KEY_WIFI_SSID = "wifi_ssid"
        private const val KEY_WIFI_PASSWORD = "wifi_password"
        private const val KEY_WIFI_PWD_TYPE = "wifi_pwd_type"
        private const val KEY_LAST_APPLIED_REBOOT_NONCE = "last_applied_reboot_nonce"
        private const val KEY_PENDING_REBOOT_ACK_NONCE = "pending_reboot_ack_nonce"
        private const val KEY_PENDING_REBOOT_ACK_RESULT = "pending_reboot_ack_result"
        private const val KEY_LAST_REBOOT_ACK_RESULT = "last_reboot_ack_result"
        private const val KEY_LAST_APPLIED_CLEAR_CREDITS_NONCE = "last_applied_clear_credits_nonce"
        private const val KEY_PENDING_CLEAR_CREDITS_ACK_NONCE = "pending_clear_credits_ack_nonce"
        private const val KEY_PENDING_CLEAR_CREDITS_ACK_RESULT = "pending_clear_credits_ack_result"
        private const val KEY_LAST_CLEAR_CREDITS_ACK_RESULT = "last_clear_credits_ack_result"
        private const val KEY_HW_SIM = "hardware_simulation"
        private const val KEY_PRIZE_ROUND_SEC = "prize_round_sec"
        private const val KEY_HEARTBEAT_ENV = "heartbeat_env"
        private const val KEY_HEARTBEAT_URL = "heartbeat_url"
        private const val KEY_SMALL_PRIZE_ENABLED = "small_prize_enabled"
        private const val KEY_SMALL_DEVICE = "prize_small_device"
        /**
         * Lane keys are built as prefix plus 1..5.
         */
        private const val KEY_GRAND_LANE_PREFIX = "prize_grand_lane_"
        private const val KEY_GRAND_ALL = "prize_grand_all_device"
        private const val KEY_GRAND_FAILOVER = "prize_grand_failover"
        private const val KEY_GRAND_VEND_ENABLED = "prize_grand_vend_enabled"
        private const val KEY_GRAND_VEND_MERCHANT_NAME = "prize_grand_vend_merchant_name"
        private const val KEY_GRAND_VEND_MERCHANT_ID = "prize_grand_vend_merchant_id"
        private const val KEY_GRAND_VEND_CABINET_ID = "prize_grand_vend_cabinet_id"
        private const val KEY_GRAND_VEND_CABINET_LABEL = "prize_grand_vend_cabinet_label"
        private const val KEY_GRAND_VEND_LANE_CAB_PREFIX = "prize_grand_vend_lane_cab_"
        private const val KEY_GRAND_VEND_LANE_LABEL_PREFIX = "prize_grand_vend_lane_label_"
        private const val KEY_GRAND_VEND_ALL_CABINET = "prize_grand_vend_all_cabinet"
        private const val KEY_GRAND_VEND_ALL_LABEL = "prize_grand_vend_all_label"
        private const val KEY_ATTRACT_LANE_LABEL_PREFIX = "prize_attract_lane_label_"
        private const val KEY_ATTRACT_ALL_LABEL = "prize_attract_all_label"
        private const val KEY_ATTRACT_SMALL_LABEL = "prize_attract_small_label"
        private const val KEY_COIN_START = "coin_start_enabled"
        private const val KEY_UI_LOCALE = "ui_locale"
        private const val KEY_CREDIT_COINS = "credit_coins"
        private const val KEY_PRIZE_CONFIG_REV = "prize_config_revision"
        private const val KEY_PRIZE_DIRTY = "prize_config_dirty"
        private const val KEY_MACHINE_DEVICE_ID = "machine_device_id"
        private const val KEY_MACHINE_ROW_ID = "machine_row_id"
        private const val KEY_LAST_HEARTBEAT_OK_MS = "last_heartbeat_ok_ms"
        private const val KEY_FA_WAWA_DEVICE_ID = "fa_wawa_device_id"
        private const val KEY_OFFLINE_UPLOAD_QUEUE = "offline_upload_queue"
        private const val KEY_PLAY_HISTORY = "play_history_v1"
        private const val KEY_HMAC_SECRET = "machine_hmac_secret"
        private const val KEY_QR_SEQ = "qr_seq"

        /** 預設設定密碼。 */
        const val DEFAULT_PASSWORD = "123456"
        /**
         * Allows 3 to 64 characters from letters, digits, underscore, dot, colon and hyphen.
         */
        private val DEVICE_ID_REGEX = Regex("^[A-Za-z0-9_.:-]{3,64}$")
        /** 預設心跳間隔（秒）。 */
        const val DEFAULT_HEARTBEAT_INTERVAL_SEC = 60
        /**
         * 180000 ms is 3 minutes, three default 60-second heartbeat intervals.
         */
        const val HEARTBEAT_ONLINE_TTL_MS = 180_000L
        /** 未設定遊戲 QR 金鑰時的預設值。 */
        const val DEFAULT_HMAC_SECRET = "<hmac-secret>"
        /**
         * Lower bound used by `normalizeHeartbeatIntervalSec`; `MAX_HEARTBEAT_INTERVAL_SEC` below
         * is its upper bound.
         */
        const val MIN_HEARTBEAT_INTERVAL_SEC = 30
        const val MAX_HEARTBEAT_INTERVAL_SEC = 3600
        const val DEFAULT_PRIZE_ROUND_SEC = 60
        const val DEFAULT_IDLE_ATTRACT_SEC = 30
        const val DEFAULT_WIFI_SSID = "SHOP_WIFI"
        const val DEFAULT_WIFI_PASSWORD = "<wifi-password>"
        const val DEFAULT_WIFI_PWD_TYPE = 2
        const val DEFAULT_PRESENCE_MODE = "http"
        const val DEFAULT_SCHEDULE_REBOOT_HHMM = "04:00"
        const val DEFAULT_UPDATE_URL =
            "https://server.vendor.example/release/dragon.apk"
        /** 舊版主機；偏好仍指向此路徑時於讀取時換成 [DEFAULT_UPDATE_URL]。 */
        const val LEGACY_UPDATE_URL =
            "https://www.vendor.example/release/dragon.apk"

        /**
         * Matching is done on the trimmed lowercase form, so " MQTT " becomes "mqtt". Null, blank
         * or unknown values become "http".
         */
        fun normalizePresenceMode(raw: String?): String {
            // The `!!` cannot fail here because a match implies `raw` is non-null.
            return when (raw?.trim()?.lowercase().orEmpty()) {
                "http", "mqtt", "dual" -> raw!!.trim().lowercase()
                else -> DEFAULT_PRESENCE_MODE
            }
        }

        /**
         * Null becomes 60, and any value is clamped to 30..3600.
         */
        fun normalizeHeartbeatIntervalSec(raw: Int?): Int {
            return (raw ?: DEFAULT_HEARTBEAT_INTERVAL_SEC)
                .coerceIn(MIN_HEARTBEAT_INTERVAL_SEC, MAX_HEARTBEAT_INTERVAL_SEC)
        }

        /**
         * The hour may have one or two digits, but the minute must have exactly two. Example:
         * "4:05" becomes "04:05", "25:70" becomes "23:59", and "4:5" falls back to "04:00".
         */
        fun normalizeScheduleRebootHhmm(raw: String?): String {
            val s = raw?.trim().orEmpty()
            val m = Regex("^(\\d{1,2}):(\\d{2})$").find(s) ?: return DEFAULT_SCHEDULE_REBOOT_HHMM
            val h = m.groupValues[1].toIntOrNull()?.coerceIn(0, 23) ?: return DEFAULT_SCHEDULE_REBOOT_HHMM
            val min = m.groupValues[2].toIntOrNull()?.coerceIn(0, 59) ?: return DEFAULT_SCHEDULE_REBOOT_HHMM
            return String.format("%02d:%02d", h, min)
        }

        /**
         * Input is trimmed before matching, so surrounding spaces do not fail the check.
         */
        fun isValidMachineDeviceId(value: String): Boolean = DEVICE_ID_REGEX.matches(value.trim())

        fun generateDefaultDeviceId(context: Context): String {
            // A null ANDROID_ID becomes an empty string and goes to the random path.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.trim()
                .orEmpty()
            // The uppercased ANDROID_ID is used only if it fits the device-id pattern.
            if (androidId.isNotEmpty() && DEVICE_ID_REGEX.matches(androidId.uppercase())) {
                return androidId.uppercase()
            }
            // The fallback is "DEV_" plus 8 characters drawn with `SecureRandom` from 36 symbols,
            // giving 36^8 possible suffixes.
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            val rnd = SecureRandom()
            val suffix = buildString(8) {
                repeat(8) { append(alphabet[rnd.nextInt(alphabet.length)]) }
            }
            return "DEV_$suffix"
        }
    }
}
