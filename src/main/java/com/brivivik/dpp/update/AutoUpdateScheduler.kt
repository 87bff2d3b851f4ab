package com.brivivik.dpp.update

import android.content.Context
import android.util.Log
import com.brivivik.dpp.data.DppPreferences

/**
 * Scheduler hook with auto-update disabled: start() only turns the
 * auto-update preference off, so updates stay manual.
 */
object AutoUpdateScheduler {
    private const val TAG = "DppAutoUpdate"

    fun start(context: Context, preferences: DppPreferences) {
        // Runs on every start(), so any enabled value stored earlier is overwritten with false.
        preferences.autoUpdateEnabled = false
        Log.i(TAG, "auto-update scheduler disabled (manual only); ignore start()")
    }
}
