/*
 * Recovers the device by trying, in a fixed order, to reboot the whole device, and otherwise to
 * restart only this app. attempt is the entry point. It hands the application context to
 * rebootDevice, which tries the TniudsBoard calls, then PowerManager.reboot, then a list of shell
 * commands, and stops at the first that reports success; only after all of them fail is restartApp
 * used. capability reboots nothing, but its su probe starts processes and can block for a few
 * seconds. No state is kept between calls.
 */
package com.brivivik.dpp.hardware

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.TimeUnit

/**
 * Strategy for reboot / recovery actions. Prefer [TniudsBoard] over raw su/PM:
 * - Full device reboot tries the board API (Android or MCU reboot), then PowerManager and shell commands.
 * - If no device reboot works, fall back to an app restart via AlarmManager.
 */
object DeviceReboot {
    private const val TAG = "DeviceReboot"

    /**
     * Result of attempt: DEVICE when a device reboot reported success, APP when an app restart was
     * scheduled, FAILED when neither happened.
     */
    enum class Outcome {
        DEVICE,
        APP,
        FAILED,
    }

    /**
     * "full" only predicts that a reboot path exists, from the board API or an su probe that exits
     * with 0; rebootDevice can still fail later.
     */
    fun capability(): String = when {
        TniudsBoard.isAvailable() || canInvokeSuReboot() -> "full"
        else -> "app_only"
    }

    fun attempt(context: Context): Outcome {
        val appContext = context.applicationContext
        // A reported device reboot returns at once, so an app restart is never scheduled as well.
        if (rebootDevice(appContext)) return Outcome.DEVICE
        if (restartApp(appContext)) return Outcome.APP
        return Outcome.FAILED
    }

    /** Full device reboot — Tniuds first (if present), then stock fallbacks. */
    private fun rebootDevice(context: Context): Boolean {
        if (TniudsBoard.isAvailable()) {
            if (TniudsBoard.rebootSystemByAndroid(context)) {
                Log.i(TAG, "rebootSystemByAndroid ok")
                return true
            }
            // The MCU reboot runs only when the Android-side board reboot returned false.
            if (TniudsBoard.rebootSystemByMcu(context)) {
                Log.i(TAG, "rebootSystemByMcu ok")
                return true
            }
        }
        // PowerManager.reboot is reached when there is no board API or both board calls failed; it
        // fails by throwing, for example without the reboot permission.
        if (rebootViaPowerManager(context)) {
            Log.i(TAG, "PowerManager.reboot ok")
            return true
        }
        if (rebootViaShell()) {
            Log.i(TAG, "shell reboot command ok")
            return true
        }
        Log.w(TAG, "device reboot unavailable on this board")
        return false
    }

    /** Restart the app's launch activity without rebooting the OS. */
    fun restartApp(context: Context): Boolean {
        return try {
            val appContext = context.applicationContext
            val pm = appContext.packageManager
            // Without a launch intent nothing is scheduled and false is returned.
            val intent = pm.getLaunchIntentForPackage(appContext.packageName)
                ?: return false
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK,
            )
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The request code and FLAG_ONE_SHOT give a pending intent that fires once;
            // FLAG_IMMUTABLE is required on recent Android versions.
            val pending = PendingIntent.getActivity(
                appContext,
                9991,
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The alarm is set 350 ms ahead, 50 ms after the exit posted below, so the activity
            // launches in a new process; RTC does not wake a sleeping device.
            alarmManager.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 350L,
                pending,
            )
            Log.i(TAG, "app restart scheduled via AlarmManager")
            // true is returned before this exit runs, so the caller receives APP while the process
            // is still alive.
            Handler(Looper.getMainLooper()).postDelayed(
                { Runtime.getRuntime().exit(0) },
                300L,
            )
            true
        } catch (t: Throwable) {
            Log.w(TAG, "restartApp failed: ${t.message}")
            false
        }
    }

    private fun rebootViaPowerManager(context: Context): Boolean {
        return try {
            // A missing or mistyped PowerManager counts as a failed reboot.
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
            pm.reboot(null)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "PowerManager.reboot failed: ${t.message}")
            false
        }
    }

    private fun rebootViaShell(): Boolean {
        // The candidates run in list order, and the first one still running after the wait counts
        // as a reboot.
        val candidates = listOf(
            listOf("su", "0", "reboot"),
            listOf("/system/xbin/su", "0", "reboot"),
            listOf("su", "-c", "reboot"),
            listOf("/system/xbin/su", "-c", "reboot"),
            listOf("reboot"),
            listOf("setprop", "sys.powerctl", "reboot"),
            listOf("svc", "power", "reboot"),
        )
        for (cmd in candidates) {
            try {
                Log.i(TAG, "try reboot command: ${cmd.joinToString(" ")}")
                val process = ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .start()
                // The wait is 1200 ms on API 26+ and 1800 ms below. A command that has exited by
                // then, with any code including 0, counts as not rebooting, so the next candidate
                // is tried.
                Thread.sleep(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 1200L else 1800L)
                // A command still running after the wait is taken as a reboot in progress.
                val code = try {
                    process.exitValue()
                } catch (_: IllegalThreadStateException) {
                    null
                }
                if (code != null) {
                    Log.w(TAG, "reboot command exited code=$code: ${cmd.joinToString(" ")}")
                    continue
                }
                return true
            } catch (t: Throwable) {
                // A command that cannot be started throws here and is skipped like a failed one.
                Log.w(TAG, "reboot command failed (${cmd.joinToString(" ")}): ${t.message}")
            }
        }
        return false
    }

    private fun canInvokeSuReboot(): Boolean {
        // Each probe runs id through su. An exit code of 0 within 1.5 s means su works. Up to
        // three probes can run, so this call can take about 4.5 s.
        val probe = listOf(
            listOf("su", "0", "id"),
            listOf("/system/xbin/su", "0", "id"),
            listOf("su", "-c", "id"),
        )
        for (cmd in probe) {
            try {
                val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
                // Process.waitFor with a timeout needs API 26. Older devices sleep instead, and a
                // probe still running then (exitValue throws) is destroyed like a timed-out one.
                val done = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    process.waitFor(1500, TimeUnit.MILLISECONDS)
                } else {
                    Thread.sleep(1500)
                    runCatching { process.exitValue() }.isSuccess
                }
                if (!done) {
                    // A probe still running after the wait is killed before the next one is tried.
                    process.destroy()
                    continue
                }
                if (process.exitValue() == 0) return true
            } catch (_: Throwable) {
            }
        }
        return false
    }
}
