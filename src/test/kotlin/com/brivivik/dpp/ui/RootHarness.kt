package com.brivivik.dpp.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppSerialHolder
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.DppStrings
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** DppRoot as MainActivity starts it: the stored settings first, then Splash until Home shows. */
internal class RootHarness(
    private val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>,
) {
    val app: DppApp get() = rule.activity.application as DppApp
    val prefs: DppPreferences get() = app.preferences
    val serial: DppSerialManager get() = DppSerialHolder.manager!!
    val s: DppStrings = DppStrings.forLocale(DppLocale.ZH_TW)

    /**
     * Stores [setup] (hardware simulation on by default), then runs the splash until Home shows
     * in [strings].
     */
    fun showHome(strings: DppStrings = s, setup: DppPreferences.() -> Unit = {}) {
        prefs.hardwareSimulation = true
        prefs.setup()
        var ms = 0
        while (rule.onAllNodesWithText(strings.prizeMode).fetchSemanticsNodes().isEmpty()) {
            if (ms > 8_000) fail("Home did not show after the splash")
            rule.mainClock.advanceTimeBy(100)
            ms += 100
        }
        rule.waitForIdle()
    }

    /**
     * Lets time pass on both clocks: the main looper's (DppRoot's System.currentTimeMillis, see
     * robolectric.properties) and Compose's (delays).
     */
    fun idleFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
    }

    /**
     * Runs the UI for about [seconds] of real time, both clocks moving along, until [until]
     * holds; returns whether it did. For work on real threads (serial, network).
     */
    fun runFor(seconds: Int, until: () -> Boolean = { false }): Boolean {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            rule.waitForIdle()
            if (until()) return true
            Thread.sleep(50)
        }
        return false
    }

    fun awaitTrue(what: String, seconds: Int = 10, done: () -> Boolean) {
        if (!runFor(seconds, done)) fail("timed out waiting for $what")
    }
}
