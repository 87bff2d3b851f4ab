package com.brivivik.dpp.update

import android.util.Log
import com.brivivik.dpp.DppApp

/**
 * Auto-update entry point with auto-update disabled: start() only turns the
 * auto-update preference off, so updates stay manual.
 */
object DppAutoUpdate {
    /**
     * Shares its tag with AutoUpdateScheduler, so one logcat filter catches both start() messages.
     */
    private const val TAG = "DppAutoUpdate"

    fun start(app: DppApp) {
        app.preferences.autoUpdateEnabled = false
        Log.i(TAG, "auto-update disabled (manual only); ignore start()")
    }
}
