package com.brivivik.dpp.hardware

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import androidx.test.core.app.ApplicationProvider
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Job 21: the foreground guard and the UI watchdog, on the main looper's paused clock (the guard
 * is instrumented through robolectric.properties, so its System.currentTimeMillis is that clock;
 * the watchdog reads SystemClock.uptimeMillis, which is that clock, and not the wall clock).
 */
@RunWith(RobolectricTestRunner::class)
class KioskGuardsTest {
    private val app: DppApp = ApplicationProvider.getApplicationContext()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private fun <T> field(owner: Any, name: String): T =
        @Suppress("UNCHECKED_CAST")
        (owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(null) as T)

    private fun relaunches(): Int {
        var n = 0
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return n
            if (intent.component?.className == MainActivity::class.java.name) {
                assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
                n++
            }
        }
    }

    @Test fun foregroundGuardRelaunchesAfter20sAwayOnlyWithTheBarHidden() {
        // The guard is armed once per process by DppApp.onCreate; Robolectric keeps the object
        // but gives each test a new DppApp and an emptied main looper, so arm it again as
        // DppApp.onCreate does for this test's application.
        field<AtomicBoolean>(DppForegroundGuard, "started").set(false)
        field<AtomicBoolean>(DppForegroundGuard, "relaunching").set(false)
        field<AtomicInteger>(DppForegroundGuard, "startedActivities").set(0)
        app.unregisterActivityLifecycleCallbacks(DppForegroundGuard)
        DppForegroundGuard.start(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.pause().stop() // the kiosk app left the foreground
        relaunches()
        mainLooper.idleFor(Duration.ofSeconds(15))
        assertEquals(0, relaunches())
        mainLooper.idleFor(Duration.ofSeconds(10))
        assertEquals(1, relaunches())

        app.preferences.showSystemNavigationBar = true
        mainLooper.idleFor(Duration.ofSeconds(30))
        assertEquals(0, relaunches())
        activity.destroy()
    }

    private val messagesField = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
    private val nextField = Message::class.java.getDeclaredField("next").apply { isAccessible = true }

    /** Removes the Runtime.exit(0) that DeviceReboot.restartApp posts, before the main looper can run it. */
    private fun removePostedExit(): Boolean {
        val queue = Looper.getMainLooper().queue
        synchronized(queue) {
            var found = false
            var m = messagesField.get(queue) as Message?
            while (m != null) {
                val next = nextField.get(m) as Message?
                if (m.callback?.javaClass?.name?.startsWith(DeviceReboot::class.java.name) == true) {
                    m.target.removeCallbacks(m.callback)
                    found = true
                }
                m = next
            }
            return found
        }
    }

    /** Polls for the posted exit for [ms] real time (the watchdog looks every 2 s); removes it. */
    private fun exitPostedWithin(ms: Long): Boolean {
        val deadline = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < deadline) {
            if (removePostedExit()) return true
            Thread.sleep(50)
        }
        return removePostedExit()
    }

    private fun restartAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.filter { a ->
        a.operation?.let { shadowOf(it).isActivity && shadowOf(it).savedIntent.component?.className == MainActivity::class.java.name } == true
    }

    @Test fun watchdogSchedulesOneAppRestartWhenTheMainLooperStalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup() // onResume pings
        field<AtomicBoolean>(DppUiWatchdog, "restarting").set(false)
        try {
            // While the main looper runs, its pings keep the watchdog quiet; then the clock
            // moves on with the looper stalled, 9-11 s since the last ping: not yet.
            mainLooper.idleFor(Duration.ofSeconds(14))
            ShadowSystemClock.advanceBy(Duration.ofSeconds(9))
            assertFalse(exitPostedWithin(2_500))
            // Past 12 s on the device's clock, though not on the wall clock: the app restart is
            // scheduled at the watchdog's next look.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
            assertTrue("restart posted", exitPostedWithin(4_000))
            // Still stalled a watchdog round later: no second restart.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(13))
            assertFalse(exitPostedWithin(2_500))
        } finally {
            removePostedExit()
        }
        val restart = restartAlarms().single()
        assertEquals(AlarmManager.RTC, restart.type)
        assertTrue(shadowOf(restart.operation).savedIntent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        activity.pause().stop().destroy()
    }
}
