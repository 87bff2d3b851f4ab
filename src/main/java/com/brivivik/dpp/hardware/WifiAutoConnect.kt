/*
 * Decides whether to ask DppWifiStatus.connectNow to join the SSID stored in DppPreferences, and
 * keeps that preference in step with a healthy Wi-Fi that is already up. tryConnectIfNeeded reads
 * the preference, a DppWifiStatus snapshot and the capabilities of the active network. It then
 * passes a series of skip checks before reaching a throttle that all callers share through
 * lastAttemptMs. Both health checks require internet, validated and not-partial connectivity, one
 * for any of three transports and one for Wi-Fi only.
 */
package com.brivivik.dpp.hardware

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.DppWifiStatus
import java.util.concurrent.atomic.AtomicLong

object WifiAutoConnect {
    private const val TAG = "WifiAutoConnect"
    /**
     * Minimum gap between unforced attempts. With last=100_000, a call at now=130_000 gives 30_000
     * < 45_000 and returns false, while a call at 145_000 proceeds.
     */
    private const val MIN_INTERVAL_MS = 45_000L
    /**
     * Wall-clock time of the last attempt. Its starting value of 0 lets the first unforced call
     * through the throttle.
     */
    private val lastAttemptMs = AtomicLong(0L)

    /**
     * Throttled Wi‑Fi heal: only target the **preferred** SSID. Never jump to another
     * healthy SSID. Caller may pass [force] to bypass throttle.
     */
    fun tryConnectIfNeeded(
        context: Context,
        preferences: DppPreferences,
        force: Boolean = false,
    ): Boolean {
        // Surrounding quotes are stripped from both the preferred and the current SSID, so
        // "\"Office\"" compares equal to Office. Later comparisons ignore case.
        val ssid = preferences.wifiSsid.trim().removeSurrounding("\"")
        val status = DppWifiStatus.snapshot(context)
        val current = status.ssid?.trim()?.removeSurrounding("\"").orEmpty()
        val currentHealthyWifi = isHealthyWifi(context)

        // Healthy ethernet / cellular network — do not Wi‑Fi-connect
        if (isHealthyAnyNetwork(context) && !currentHealthyWifi) {
            Log.i(
                TAG,
                "skip Wi‑Fi reconnect: healthy non-Wi‑Fi network (ipv4=${status.ipv4})",
            )
            return false
        }

        // Already on a healthy Wi‑Fi — never pivot to another SSID
        if (status.connected && current.isNotEmpty() && currentHealthyWifi) {
            // When no SSID is stored, or it differs from the healthy current one, the preference
            // is overwritten, so later calls target the network in use.
            if (ssid.isEmpty() || !current.equals(ssid, ignoreCase = true)) {
                preferences.wifiSsid = current
                Log.i(TAG, "sync prefs SSID to healthy current=$current (was preferred=$ssid)")
            }
            return false
        }

        // Reaching this line means the active Wi-Fi is not healthy. Without a stored SSID there is
        // nothing to target.
        if (ssid.isEmpty()) return false

        // Already associated with the preferred SSID but not healthy: the network is left alone
        // rather than reconnected.
        if (status.connected && current.isNotEmpty() && current.equals(ssid, ignoreCase = true)) {
            return false
        }

        val now = System.currentTimeMillis()
        if (!force) {
            val last = lastAttemptMs.get()
            if (now - last < MIN_INTERVAL_MS) return false
            // compareAndSet lets only one of several concurrent callers claim the slot. A caller
            // that loses returns false without connecting.
            if (!lastAttemptMs.compareAndSet(last, now)) return false
        } else {
            // A forced call skips the gap check but still records its time, which delays the next
            // unforced attempt by the full interval.
            lastAttemptMs.set(now)
        }

        if (status.connected && current.isNotEmpty() && !current.equals(ssid, ignoreCase = true)) {
            Log.w(
                TAG,
                "unhealthy/wrong SSID connected=$current preferred=$ssid; reconnect",
            )
        }

        val ok = DppWifiStatus.connectNow(context, preferences)
        Log.i(
            TAG,
            "auto-connect ssid=$ssid (was=$current connected=${status.connected}) => $ok",
        )
        // Returns true whenever an attempt was made, whatever connectNow reported; ok is only
        // logged.
        return true
    }

    /** True if the active network (Wi‑Fi, ethernet or cellular) has internet, is validated and not partial. */
    fun isHealthyAnyNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        val anyTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        if (!anyTransport) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false
        // NET_CAPABILITY_PARTIAL_CONNECTIVITY exists from API 29 (Q), so on older releases the
        // partial test is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_PARTIAL_CONNECTIVITY)) return false
        }
        return true
    }

    /**
     * Applies the same tests as isHealthyAnyNetwork, but the active network must use the Wi-Fi
     * transport. A Wi-Fi network that is connected but not active gives false.
     */
    fun isHealthyWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_PARTIAL_CONNECTIVITY)) return false
        }
        return true
    }
}
