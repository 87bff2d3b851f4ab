package com.brivivik.dpp.ui.prize

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.testing.StubWorld
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.DppStrings
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * What the game tests share: the app's preferences, the strings, the waits.
 *
 * Clocks: Compose's test clock drives the screens' delays; the paused main looper drives the
 * Handler posts, among them the UI watchdog's pings, whose age the watchdog measures in real
 * time. So every wait and every advance here also moves the looper, or a test that runs 12 s
 * would look like a frozen UI and the watchdog would end the JVM.
 */
internal object GameFlow {
    val s: DppStrings = DppStrings.forLocale(DppLocale.ZH_TW)

    fun prefs(): DppPreferences = ApplicationProvider.getApplicationContext<DppApp>().preferences

    /** Before MainActivity starts: the back end up, a device id of its own there, and [credit]. */
    fun seed(credit: Int) = object : ExternalResource() {
        override fun before() {
            StubWorld.backend
            prefs().machineDeviceId = "t-games-${System.nanoTime()}"
            prefs().creditCoins = credit
        }
    }

    private fun looper(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Moves both clocks by [ms], in steps. */
    fun ComposeTestRule.advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(500L, left)
            mainClock.advanceTimeBy(step)
            looper(step)
            left -= step
        }
    }

    /** Moves both clocks in steps until [cond] holds, at most [maxMs] of (virtual) time. */
    fun ComposeTestRule.advanceUntil(maxMs: Long, cond: () -> Boolean) {
        var left = maxMs
        while (!cond()) {
            check(left > 0) { "condition not met in $maxMs ms of the clock" }
            advance(500)
            left -= 500
        }
    }

    /** Like waitUntil (a frame per turn), with the looper moving too. */
    fun ComposeTestRule.await(timeoutMs: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            waitForIdle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "$what not met in $timeoutMs ms" }
            mainClock.advanceTimeByFrame()
            looper(50)
            Thread.sleep(10)
        }
    }

    fun ComposeTestRule.has(text: String): Boolean =
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun ComposeTestRule.awaitText(text: String) = await(what = "text '$text'") { has(text) }

    /** The frames [serial] sends (TX), as its listeners see them. */
    fun sent(serial: DppSerialManager): List<DppFrame> {
        val out = CopyOnWriteArrayList<DppFrame>()
        serial.addListener { f, dir, _ -> if (dir == "TX") out.add(f) }
        return out
    }

    /** The one report this device posted on [path]. */
    fun ComposeTestRule.report(path: String): JSONObject {
        val id = prefs().machineDeviceId
        fun mine() = StubWorld.backend.requests(path).filter { it.json()?.optString("device_id") == id }
        await(what = "report on $path") { mine().isNotEmpty() }
        return mine().single().json()!!
    }
}
