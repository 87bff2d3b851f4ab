/*
 * Checks the daily reboot schedule under Robolectric. The test sets the time and enabled
 * preferences, calls DppScheduleReboot.sync, then finds the one broadcast alarm with the reboot
 * action in the shadow AlarmManager. Firing that alarm and idling the main looper runs its
 * receiver, and the shadow PowerManager's reboot count and the stored ack nonce show whether a
 * reboot happened. A pure second test pins how nextTriggerUtc8Millis rolls a near time over.
 */
package com.brivivik.dpp.hardware

import android.app.AlarmManager
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.brivivik.dpp.DppApp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 20: the daily UTC+8 reboot alarm, its manifest receiver, once a day. */
@RunWith(RobolectricTestRunner::class)
class ScheduleRebootTest {
    private val app: DppApp = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val utc8 = ZoneOffset.ofHours(8)

    /**
     * Keeps only broadcast alarms whose intent carries the reboot action, so any other alarm in
     * the shadow's list cannot break the single() and size checks.
     */
    private fun rebootAlarms() = alarms.scheduledAlarms.filter { a ->
        a.operation?.let { shadowOf(it).isBroadcast && shadowOf(it).savedIntent.action == DppScheduleReboot.ACTION } == true
    }

    @Test fun enabledArmsTheAlarmThatRebootsOnceADayAndDisabledCancelsIt() {
        val prefs = app.preferences
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Read first, so the later checks count only the reboots this test causes.
        val rebootsBefore = power.timesRebooted
        prefs.scheduleRebootHhmm = "04:30"
        prefs.scheduleRebootEnabled = true
        // As DppApp.onCreate and the heartbeat's remote settings call it.
        DppScheduleReboot.sync(app, prefs)
        val alarm = rebootAlarms().single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertNotNull("exact alarm clock", alarm.alarmClockInfo)
        val ahead = alarm.triggerAtTime - System.currentTimeMillis()
        // The next 04:30 is today's if still ahead and tomorrow's otherwise, so it always lies
        // within one day.
        assertTrue("next 04:30, ${ahead}ms ahead", ahead in 1..86_400_000L)
        // Reading the trigger back at +08:00 shows the time is taken in UTC+8 and not in the JVM's
        // default zone.
        assertEquals(LocalTime.of(4, 30), Instant.ofEpochMilli(alarm.triggerAtTime).atOffset(utc8).toLocalTime())

        // The alarm's broadcast reaches ScheduleRebootReceiver, which reboots (PowerManager).
        alarms.fireAlarm(alarm)
        // The broadcast is delivered on the main looper; without idling it, the receiver would not
        // have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(rebootsBefore + 1, power.timesRebooted)
        assertEquals("sched-${DppScheduleReboot.todayYmdUtc8()}", prefs.pendingRebootAckNonce)

        // Fired again the same UTC+8 day: no second reboot, the alarm is armed again.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(rebootsBefore + 1, power.timesRebooted)
        // Exactly one matching alarm means the receiver re-armed the schedule without adding a
        // second alarm.
        assertEquals(1, rebootAlarms().size)

        prefs.scheduleRebootEnabled = false
        DppScheduleReboot.sync(app, prefs)
        assertTrue(rebootAlarms().isEmpty())
    }

    @Test fun aTimeLessThan15sAwayRollsToTheNextDay() {
        val at0400 = LocalDate.of(2025, 3, 10).atTime(4, 0).toInstant(utc8).toEpochMilli()
        // The day's 04:00 at +08:00 is returned unchanged when asked 60 s ahead.
        assertEquals(at0400, DppScheduleReboot.nextTriggerUtc8Millis("04:00", at0400 - 60_000))
        // At 10 s ahead, inside the 15 s margin, the result moves exactly 86,400,000 ms to the
        // next day's 04:00.
        assertEquals(at0400 + 86_400_000, DppScheduleReboot.nextTriggerUtc8Millis("04:00", at0400 - 10_000))
    }
}
