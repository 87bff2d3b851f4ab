/*
 * Passes on only those broadcasts whose action equals DppScheduleReboot.ACTION to
 * DppScheduleReboot.onAlarm, and ignores a null intent or any other action.
 */
package com.brivivik.dpp.hardware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receiver for scheduled reboot alarms. */
class ScheduleRebootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != DppScheduleReboot.ACTION) return
        DppScheduleReboot.onAlarm(context)
    }
}
