/*
 * Arms one daily alarm-clock alarm at a configured HH:mm in the fixed GMT+08:00 zone and, when its
 * broadcast arrives, tries a reboot at most once per UTC+8 calendar date. sync always cancels
 * before arming, so repeated calls leave at most one alarm. onAlarm checks the enabled flag and a
 * stored date stamp, then records the DeviceReboot outcome as a pending reboot ack under the nonce
 * "sched-" plus the yyyyMMdd date. On FAILED it also sends a heartbeat and re-arms through sync.
 */
package com.brivivik.dpp.hardware

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.DppHeartbeatHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Daily UTC+8 scheduled reboot. Arms an AlarmClock for the next HH:mm and
 * attempts a reboot when it fires.
 */
object DppScheduleReboot {

    private const val TAG = "DppScheduleReboot"
    const val ACTION = "com.brivivik.dpp.action.SCHEDULE_REBOOT"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val TZ_UTC8: TimeZone = TimeZone.getTimeZone("GMT+08:00")
    /**
     * Together with ACTION and the package, this identifies the single broadcast PendingIntent, so
     * cancel matches the alarm that sync armed.
     */
    private const val REQUEST_CODE = 9917

    /** Re-arm (or cancel) based on current prefs. Idempotent. */
    fun sync(context: Context, preferences: DppPreferences) {
        val app = context.applicationContext
        // Cancelling first means a disabled schedule ends with no alarm, and a changed time
        // replaces the old alarm instead of adding a second one.
        cancel(app)
        if (!preferences.scheduleRebootEnabled) {
            Log.i(TAG, "schedule reboot disabled")
            return
        }
        val hhmm = preferences.scheduleRebootHhmm
        val triggerMs = nextTriggerUtc8Millis(hhmm)
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(app)
        val showIntent = Intent(app, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Used only as the AlarmClockInfo show intent, which opens MainActivity when the user taps
        // the alarm entry. It does not run at trigger time.
        val showPi = PendingIntent.getActivity(
            app,
            9918,
            showIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        try {
            // If this throws, the failure is only logged and no alarm remains, because the old one
            // was cancelled above.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerMs, showPi), pi)
            Log.i(TAG, "scheduled next reboot at $hhmm UTC+8 epoch=$triggerMs")
        } catch (t: Throwable) {
            Log.w(TAG, "schedule failed: ${t.message}")
        }
    }

    fun cancel(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(app))
    }

    /**
     * Invoked when the daily alarm fires.
     * Runs at most once per UTC+8 day, calls [DeviceReboot.attempt] and records the
     * outcome as a pending reboot ack. On failure it reports a heartbeat and re-arms.
     */
    fun onAlarm(context: Context) {
        val app = context.applicationContext
        // Falls back to a new DppPreferences when the application is not a DppApp or reading its
        // preferences throws.
        val preferences = try {
            (app as? DppApp)?.preferences ?: DppPreferences(app)
        } catch (t: Throwable) {
            DppPreferences(app)
        }
        if (!preferences.scheduleRebootEnabled) {
            Log.i(TAG, "alarm fired but schedule disabled → cancel")
            cancel(app)
            return
        }
        val today = todayYmdUtc8()
        // A second firing on the same UTC+8 date does not reboot again. It only re-arms the alarm.
        if (preferences.lastScheduleRebootYmd == today) {
            Log.i(TAG, "already ran schedule reboot today=$today → reschedule")
            sync(app, preferences)
            return
        }
        // The stamp is written before the attempt, so the guard above applies whatever the
        // outcome.
        preferences.lastScheduleRebootYmd = today
        val nonce = "sched-$today"
        Log.i(TAG, "schedule reboot fire nonce=$nonce capability=${DeviceReboot.capability()}")

        when (DeviceReboot.attempt(app)) {
            DeviceReboot.Outcome.DEVICE -> {
                preferences.commitPendingRebootAck(nonce, "schedule_device")
                Log.i(TAG, "schedule device reboot initiated")
            }
            DeviceReboot.Outcome.APP -> {
                preferences.commitPendingRebootAck(nonce, "schedule_app_restart")
                Log.i(TAG, "schedule app restart initiated")
            }
            DeviceReboot.Outcome.FAILED -> {
                preferences.commitPendingRebootAck(nonce, "schedule_unsupported")
                Log.w(TAG, "schedule reboot unsupported")
                // The heartbeat runs on the IO scope. runCatching swallows any error, and a null
                // reporter sends nothing.
                scope.launch {
                    runCatching { DppHeartbeatHolder.reporter?.sendOnce() }
                }
                sync(app, preferences)
            }
        }
    }

    fun nextTriggerUtc8Millis(hhmm: String, nowMillis: Long = System.currentTimeMillis()): Long {
        // Parts that cannot be parsed default to 04 and 00.
        val norm = DppPreferences.normalizeScheduleRebootHhmm(hhmm)
        val (h, m) = norm.split(":").let {
            (it.getOrNull(0)?.toIntOrNull() ?: 4) to (it.getOrNull(1)?.toIntOrNull() ?: 0)
        }
        val cal = Calendar.getInstance(TZ_UTC8).apply {
            timeInMillis = nowMillis
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, h)
            set(Calendar.MINUTE, m)
        }
        // Example: with hhmm "04:30" at 04:29:50, today's 04:30:00 lies within 15 s of now, so it
        // moves to 04:30 tomorrow. The same happens when now is 05:00. This keeps a re-arm right
        // after firing from targeting the same minute.
        if (cal.timeInMillis <= nowMillis + 15_000) {
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return cal.timeInMillis
    }

    fun todayYmdUtc8(nowMillis: Long = System.currentTimeMillis()): String {
        val cal = Calendar.getInstance(TZ_UTC8).apply { timeInMillis = nowMillis }
        // Calendar.MONTH is zero-based, hence the +1. Locale.US keeps the digits ASCII for
        // comparison with the stored stamp.
        return String.format(
            Locale.US,
            "%04d%02d%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun pendingIntent(context: Context): PendingIntent {
        // setPackage limits the broadcast to this app's own receivers.
        val intent = Intent(ACTION).setPackage(context.packageName)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
