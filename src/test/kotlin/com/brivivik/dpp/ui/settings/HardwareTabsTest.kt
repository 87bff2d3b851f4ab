/*
 * Drives Settings > Hardware against McuBoardStub and Settings > Virtual MCU in simulation,
 * finding controls by their on-screen labels. The Hardware test types the stub's path into the
 * serial field and connects. It then fires a start and a dispense, and checks the frames the stub
 * received, the RX log line and the counters. The Virtual MCU test turns simulation on, injects a
 * coin and a lane-2 ball, and reads the results off the Hardware tab's counters.
 */
package com.brivivik.dpp.ui.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol.CMD_DISPENSE
import com.brivivik.dpp.hardware.dpp.DppProtocol.CMD_START
import com.brivivik.dpp.stubs.McuBoardStub
import com.brivivik.dpp.testing.openSettingsTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings > Hardware (job 10) on the MCU stand-in, and Settings > Virtual MCU (job 11). */
@RunWith(RobolectricTestRunner::class)
class HardwareTabsTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    private var board: McuBoardStub? = null
    private val closeBoard = object : ExternalResource() {
        override fun after() { board?.close() }
    }

    /**
     * closeBoard is outermost, so the stub closes after the activity is done.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(closeBoard).around(rule)

    /**
     * Read from the running activity's application each time it is used.
     */
    private val prefs get() = (rule.activity.application as DppApp).preferences

    @Test fun hardwareTabConnectsToTheBoardFiresValveAndDispenseAndCountsTheReply() {
        val b = McuBoardStub().start().also { board = it }
        rule.openSettingsTab("Hardware")
        rule.onNode(hasSetTextAction() and hasText("串口")).performTextReplacement(b.appPath)
        // Typing into the field stores the port at once, without a save step.
        assertEquals(b.appPath, prefs.serialPort)
        rule.onNode(hasText("連線") and hasClickAction()).performClick()
        // The status must show the stub's path at 115200 baud.
        await { has("已連線 ${b.appPath} @ 115200") }

        rule.onNode(hasText("電磁閥開局") and hasClickAction()).performScrollTo().performClick()
        assertNotNull(b.awaitFrame { it.cmd == CMD_START })
        // The board's echo comes back as an RX line in the log.
        await { has("RX 55 AA 02 02 04", substring = true) }
        // One start command sent makes the sent counter read 1.
        assertEquals("1", counter("已送出"))

        rule.onNode(hasText("左上") and hasClickAction()).performScrollTo().performClick()
        // The top-left button sends a dispense of count 1 to device 3.
        assertNotNull(b.awaitFrame { it == DppFrame(CMD_DISPENSE, byteArrayOf(3, 1)) })
        await { has("桿1 · 成功 1", substring = true) }
        assertTrue(has("桿2 · 成功 0", substring = true)) // device 4 untouched
        // Device 3 is a gift rod: its micro-switch counter rises with the reply.
        assertEquals("1", counter("左上"))
    }

    @Test fun virtualMcuSimulationShowsInjectedCoinAndLaneBallInTheCounters() {
        rule.openSettingsTab("Virtual MCU")
        // onNode requires exactly one toggleable node on the tab, here the simulation switch.
        rule.onNode(isToggleable()).performClick()
        await { has("模擬已開啟") && has("模擬模式（Virtual MCU）") }
        assertTrue(prefs.hardwareSimulation)

        rule.onNode(hasText("模擬投幣") and hasClickAction()).performScrollTo().performClick()
        rule.onNode(hasText("道2") and hasClickAction()).performScrollTo().performClick()
        // The counters are read on the Hardware tab, so the test switches to it after injecting.
        rule.onNode(hasText("Hardware") and hasClickAction()).performClick()
        await { counter("投幣累計") == "1" }
        assertEquals("+1", counter("最近一次"))
        assertEquals("1", counter("球道2"))
        assertEquals("0", counter("球道1"))
    }

    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 15 s of real time on Compose's waitUntil, without moving the looper as
     * GameFlow's await does.
     */
    private fun await(done: () -> Boolean) = rule.waitUntil(15_000, done)

    /** The value a counter cell shows: the text right after its title (not a button's). */
    private fun counter(title: String): String {
        // Excluding clickable nodes skips a button with the same title, as with the top-left
        // label, which is both a button and a counter title.
        val node = rule.onNode(hasText(title) and !hasClickAction()).fetchSemanticsNode()
        val siblings = node.parent!!.children
        // The value is the next sibling after the title; if the title were the last child, this
        // index would fall outside the list.
        val value = siblings[siblings.indexOfFirst { it.id == node.id } + 1]
        return value.config[SemanticsProperties.Text].joinToString()
    }
}
