package com.brivivik.dpp.net

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.TniudsBoard
import java.net.Inet4Address
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wi‑Fi status and actions for the settings tab and the keep-alive loop.
 * The vendor board's calls ([TniudsBoard]) are tried first; WifiManager / ConnectivityManager
 * otherwise.
 */
object DppWifiStatus {
    private const val TAG = "DppWifiStatus"
    private const val SCAN_WAIT_MS = 5_000L

    /** Current radio / connection state; cheap and non-blocking. */
    @Suppress("DEPRECATION")
    fun snapshot(context: Context): DppWifiSnapshot {
        val app = context.applicationContext
        val wm = wifiManager(app)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val radio = runCatching { wm?.isWifiEnabled == true }.getOrDefault(false)
        val wifiNet = cm?.let { wifiNetwork(it) }
        val info: WifiInfo? = runCatching { wm?.connectionInfo }.getOrNull()
        val connected = wifiNet != null
        // Connected with an unreadable SSID (no location permission) gives "" rather than null.
        val ssid = if (connected) unquote(info?.ssid) else null
        val ipv4 = if (connected) ipv4Of(cm, wifiNet, info) else null
        return DppWifiSnapshot(
            radioEnabled = radio,
            connected = connected,
            ssid = ssid,
            ipv4 = ipv4,
            boardApiAvailable = TniudsBoard.isAvailable(),
        )
    }

    /** Location permission that Wi‑Fi scan results need. */
    fun hasScanPermission(context: Context): Boolean {
        fun granted(p: String) =
            ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                granted(Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    fun scanPermissionNames(): Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /**
     * Blocking scan: starts a scan, waits for the results broadcast (at most [SCAN_WAIT_MS]),
     * then reads the results. Throws on missing permission or a radio that is off.
     */
    @Suppress("DEPRECATION")
    fun scan(context: Context): List<DppWifiScanAp> {
        val app = context.applicationContext
        if (!hasScanPermission(app)) throw SecurityException("缺少定位權限")
        val wm = wifiManager(app) ?: throw IllegalStateException("無法取得 WifiManager")
        if (!wm.isWifiEnabled) throw IllegalStateException("Wi‑Fi 射頻關閉")
        val done = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                done.countDown()
            }
        }
        ContextCompat.registerReceiver(
            app,
            receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        try {
            val started = wm.startScan()
            // A refused (throttled) scan still returns the last cached results.
            if (started) done.await(SCAN_WAIT_MS, TimeUnit.MILLISECONDS)
        } finally {
            runCatching { app.unregisterReceiver(receiver) }
        }
        return wm.scanResults.orEmpty()
            .filter { !it.SSID.isNullOrBlank() }
            .map { r ->
                val caps = r.capabilities.orEmpty()
                DppWifiScanAp(
                    ssid = r.SSID,
                    level = r.level,
                    secured = listOf("WEP", "WPA", "PSK", "SAE", "EAP").any { caps.contains(it) },
                    frequencyMhz = r.frequency,
                )
            }
            // One row per SSID, the strongest first.
            .sortedByDescending { it.level }
            .distinctBy { it.ssid }
    }

    suspend fun scanAccessPoints(context: Context): Result<List<DppWifiScanAp>> =
        withContext(Dispatchers.IO) { runCatching { scan(context) } }

    /** Radio on/off: the board first, WifiManager otherwise. */
    @Suppress("DEPRECATION")
    fun setWifiEnabled(context: Context, enabled: Boolean): Boolean {
        if (TniudsBoard.isAvailable() && TniudsBoard.setWifiEnabled(context, enabled)) return true
        val wm = wifiManager(context) ?: return false
        return try {
            wm.setWifiEnabled(enabled)
        } catch (e: Throwable) {
            Log.w(TAG, "setWifiEnabled($enabled) failed: ${e.message}")
            false
        }
    }

    fun setRadioEnabled(context: Context, enabled: Boolean): Boolean =
        setWifiEnabled(context, enabled)

    suspend fun connect(context: Context, preferences: DppPreferences): String =
        withContext(Dispatchers.IO) { connectNow(context, preferences) }

    /**
     * Blocking: asks for the saved SSID / password. Returns a status line for the UI.
     */
    @Suppress("DEPRECATION")
    fun connectNow(context: Context, preferences: DppPreferences): String {
        val ssid = preferences.wifiSsid.trim()
        if (ssid.isEmpty()) return "尚未設定 SSID"
        val password = preferences.wifiPassword
        if (TniudsBoard.isAvailable() &&
            TniudsBoard.connectWifi(context, ssid, password, preferences.wifiPwdType)
        ) {
            return "已送出連線「$ssid」（主機板）"
        }
        val wm = wifiManager(context) ?: return "無法取得 WifiManager"
        if (!wm.isWifiEnabled) setWifiEnabled(context, true)
        return try {
            val conf = WifiConfiguration().apply {
                SSID = "\"$ssid\""
                if (password.isEmpty()) {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                } else {
                    preSharedKey = "\"$password\""
                }
            }
            val netId = wm.addNetwork(conf)
            if (netId != -1) {
                wm.enableNetwork(netId, true)
                wm.reconnect()
                "已送出連線「$ssid」"
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ refuses addNetwork to ordinary apps: suggest the network instead.
                val suggestion = WifiNetworkSuggestion.Builder().setSsid(ssid).apply {
                    if (password.isNotEmpty()) setWpa2Passphrase(password)
                }.build()
                val status = wm.addNetworkSuggestions(listOf(suggestion))
                if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS ||
                    status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE
                ) {
                    "已將「$ssid」交給系統，稍後自動連線"
                } else {
                    "連線「$ssid」失敗（status=$status）"
                }
            } else {
                "連線「$ssid」失敗"
            }
        } catch (e: Throwable) {
            Log.w(TAG, "connect $ssid failed: ${e.message}")
            "連線「$ssid」失敗：${e.message}"
        }
    }

    /** Writes the connected SSID to preferences and returns it; null when not on Wi‑Fi. */
    fun syncConnectedSsidToPrefs(context: Context, preferences: DppPreferences): String? {
        val ssid = snapshot(context).ssid?.trim().orEmpty()
        if (ssid.isEmpty()) return null
        if (preferences.wifiSsid != ssid) preferences.wifiSsid = ssid
        return ssid
    }

    fun openSystemWifiPicker(context: Context): Boolean =
        try {
            context.startActivity(
                Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (e: Throwable) {
            Log.w(TAG, "open Wi‑Fi settings failed: ${e.message}")
            false
        }

    private fun wifiManager(context: Context): WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    @Suppress("DEPRECATION")
    private fun wifiNetwork(cm: ConnectivityManager): Network? =
        runCatching {
            cm.allNetworks.firstOrNull { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                    cm.getNetworkInfo(net)?.isConnected != false
            }
        }.getOrNull()

    private fun unquote(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s == WifiManager.UNKNOWN_SSID) return ""
        return s.removeSurrounding("\"")
    }

    @Suppress("DEPRECATION")
    private fun ipv4Of(cm: ConnectivityManager?, net: Network?, info: WifiInfo?): String? {
        val fromLink = runCatching {
            cm?.getLinkProperties(net)?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address }
                ?.hostAddress
        }.getOrNull()
        if (!fromLink.isNullOrBlank()) return fromLink
        val ip = info?.ipAddress ?: 0
        if (ip == 0) return null
        // WifiInfo keeps the address little-endian.
        return String.format(
            Locale.US,
            "%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff,
        )
    }
}
