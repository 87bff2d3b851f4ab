package com.brivivik.dpp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.brivivik.dpp.data.DppPreferences

/**
 * Asks once to exempt the app from battery optimisation, so the kiosk's background loops keep
 * running.
 */
object BatteryOptimization {
    private const val TAG = "BatteryOptimization"

    @SuppressLint("BatteryLife")
    fun requestIgnoreIfNeeded(activity: Activity, preferences: DppPreferences) {
        if (preferences.batteryOptPromptedOnce) return
        val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        if (pm.isIgnoringBatteryOptimizations(activity.packageName)) return
        // Recorded before asking, so the prompt is never shown a second time.
        preferences.batteryOptPromptedOnce = true
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
        } catch (e: Exception) {
            Log.w(TAG, "battery optimisation prompt failed: ${e.message}")
        }
    }
}
