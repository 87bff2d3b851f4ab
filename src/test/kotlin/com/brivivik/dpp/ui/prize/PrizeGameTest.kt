/*
 * Plays prize rounds from Home with one seeded credit, through MainActivity. Balls come either
 * from McuBoardStub over the app's serial port or from injectPassage in hardware simulation. Each
 * test reaches play with playFromHome and then sends balls or lets time run out. It checks the
 * screen, the dispense frames the stub received, the report the backend stub got and the stored
 * play history. The chain puts closeBoard outermost, so the stub is closed only after the activity
 * rule and the seed have finished.
 */
package com.brivivik.dpp.ui.prize

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.data.PlayHistoryEntry
import com.brivivik.dpp.data.PlayHistoryResult
import com.brivivik.dpp.data.PrizeDispenseConfig
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialHolder
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.stubs.BackendStub
import com.brivivik.dpp.stubs.McuBoardStub
import com.brivivik.dpp.stubs.McuBoardStub.DispenseResult.FAILURE
import com.brivivik.dpp.stubs.McuBoardStub.DispenseResult.NO_REPLY
import com.brivivik.dpp.testing.StubWorld
import com.brivivik.dpp.ui.prize.GameFlow.advance
import com.brivivik.dpp.ui.prize.GameFlow.advanceUntil
import com.brivivik.dpp.ui.prize.GameFlow.await
import com.brivivik.dpp.ui.prize.GameFlow.awaitText
import com.brivivik.dpp.ui.prize.GameFlow.has
import com.brivivik.dpp.ui.prize.GameFlow.prefs
import com.brivivik.dpp.ui.prize.GameFlow.report
import com.brivivik.dpp.ui.prize.GameFlow.s
import com.brivivik.dpp.ui.prize.GameFlow.sent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: prize rounds from Home with credit 1, through DppRoot as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class PrizeGameTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Holds the stub so closeBoard can close it even when a test fails; it stays null in
     * simulation-only tests.
     */
    private var board: McuBoardStub? = null
    private val closeBoard = object : ExternalResource() {
        override fun after() { board?.close() }
    }

    @get:Rule val chain: RuleChain = RuleChain.outerRule(closeBoard).around(GameFlow.seed(credit = 1)).around(rule)

    /**
     * Read through the holder on every use; the !! throws if no manager exists yet.
     */
    private val serial: DppSerialManager get() = DppSerialHolder.manager!!

    /** The MCU stand-in on the app's serial_port (a real link: SerialPort, JNI, frames). */
    private fun startBoard(): McuBoardStub =
        McuBoardStub().start().also { board = it; prefs().serialPort = it.appPath }

    /** Home → prize map (tap) → coin screen, which starts the round on the credit → play. */
    private fun playFromHome() {
        // startBoard only stores the path, so the clocks move and the test waits for the app to
        // open the port before tapping.
        rule.advance(5_000)
        rule.await { serial.isOpen }
        rule.onNodeWithText(s.prizeMode).performClick()
        rule.onNodeWithText(s.tapContinue).performClick()
        rule.advance(1_100)
        rule.awaitText(s.endExit)
        // The coin screen spends the single credit as the round starts.
        assertEquals(0, prefs().creditCoins)
    }

    /** Each lane ball counted on screen; the fifth ends the round, 700 ms later the result. */
    private fun balls(lanes: List<Int>, send: (Int) -> Unit) {
        lanes.forEachIndexed { i, lane ->
            send(lane)
            // The fifth ball can skip straight to the result, so either the "n / 5" counter or the
            // result text ends the wait.
            rule.await(what = "ball ${i + 1}") { rule.has("${i + 1} / 5") || rule.has(s.gameResult) }
        }
        // 1 s covers the 700 ms before the result shows.
        rule.advance(1_000)
    }

    @Test fun fiveBallRoundDispensesOnTheLanesDeviceRecordsAndReports() {
        val board = startBoard()
        // Lane 3 maps to the third entry, device 6.
        prefs().prizeDispenseConfig = PrizeDispenseConfig(grandLaneDevices = intArrayOf(3, 4, 6, 5, 7))
        playFromHome()
        balls(List(5) { 3 }) { board.sendLaneBall(it) }
        rule.awaitText(s.prizeGrand)
        rule.awaitText(s.dispenseOk)
        val dispenses = board.received.filter { it.cmd == DppProtocol.CMD_DISPENSE }
        assertEquals(1, dispenses.size)
        // Five balls in lane 3 make the lane-5 grand, so one dispense goes to device 6 with count
        // 1.
        assertArrayEquals(byteArrayOf(6, 1), dispenses[0].data)

        val r = rule.report(BackendStub.PRIZE_ROUND_PATH)
        assertEquals("grand", r.getString("kind"))
        assertEquals("lane5", r.getString("detail"))
        assertEquals("[0,0,5,0,0]", r.getJSONArray("lane_counts").toString())
        assertEquals("max_balls", r.getString("end_reason"))
        val d = r.getJSONObject("dispense")
        assertEquals(true, d.get("success"))
        assertEquals(6, d.getInt("used_device"))
        assertEquals("[6]", d.getJSONArray("tried").toString())
        val h = prefs().loadPlayHistory().first()
        assertEquals(PlayHistoryResult.Grand, h.result)
        assertEquals(true, h.dispenseOk)

        // Tapping the result leaves it and returns to Home.
        rule.onNodeWithText(s.prizeGrand).performClick()
        rule.awaitText(s.prizeMode)
    }

    @Test fun failedGrandDispenseFailsOverOnceToTheNextRod() {
        // Rod 8 does not answer (the wait times out), rod 3 answers "none dispensed".
        val board = startBoard().apply {
            setDispenseResult(8, NO_REPLY)
            setDispenseResult(3, FAILURE)
        }
        playFromHome()
        // One ball in every lane: the all-lanes grand, device 8; the next rod after 8 is 3.
        balls(listOf(1, 2, 3, 4, 5)) { board.sendLaneBall(it) }
        fun dispensed() = board.received.filter { it.cmd == DppProtocol.CMD_DISPENSE }.map { it.data[0].toInt() }
        rule.await { dispensed().isNotEmpty() }
        // The first rod's missing reply has to time out in virtual time, so both clocks move, up
        // to 90 s, until the second frame goes out.
        rule.advanceUntil(90_000) { dispensed().size == 2 }
        rule.awaitText(s.dispenseFailed)
        assertEquals(listOf(8, 3), dispensed())
        val d = rule.report(BackendStub.PRIZE_ROUND_PATH).getJSONObject("dispense")
        assertEquals(false, d.get("success"))
        // Both rods failed, so no device counts as used, while tried lists both in order.
        assertTrue(d.isNull("used_device"))
        assertEquals("[8,3]", d.getJSONArray("tried").toString())
        assertEquals(false, prefs().loadPlayHistory().first().dispenseOk)
    }

    @Test fun leavingWhileADispenseIsAwaitedRecordsNoFailedDispense() {
        val board = startBoard().apply { setDispenseResult(8, NO_REPLY) }
        playFromHome()
        balls(listOf(1, 2, 3, 4, 5)) { board.sendLaneBall(it) }
        rule.await { board.received.any { it.cmd == DppProtocol.CMD_DISPENSE } }
        // The tap comes after device 8's frame but before its missing reply times out.
        rule.onNodeWithText(s.prizeGrand).performClick() // a tap leaves while rod 8 is awaited
        rule.awaitText(s.prizeMode)
        rule.advance(1_000)
        // No entry at all is stored, not even one with a failed dispense.
        assertEquals(emptyList<PlayHistoryEntry>(), prefs().loadPlayHistory())
    }

    @Test fun roundEndsAtTimeUpWithNoPrizeAndNoDispense() {
        prefs().hardwareSimulation = true
        prefs().prizeRoundSeconds = 10
        playFromHome()
        val tx = sent(serial)
        serial.injectPassage(1)
        serial.injectPassage(2)
        rule.awaitText("2 / 5")
        // 11 s passes the 10 s round with two balls in play, lanes 1 and 2.
        rule.advance(11_000)
        rule.awaitText(s.prizeNone)
        rule.awaitText(s.endHintContinue(s.timeUp(10)))

        val r = rule.report(BackendStub.PRIZE_ROUND_PATH)
        assertEquals("none", r.getString("kind"))
        assertEquals("time_up", r.getString("end_reason"))
        assertEquals("[1,1,0,0,0]", r.getJSONArray("lane_counts").toString())
        // With no prize, nothing is attempted, and success stays null, not false.
        assertEquals(false, r.getJSONObject("dispense").getBoolean("attempted"))
        assertTrue(r.getJSONObject("dispense").isNull("success"))
        assertEquals(PlayHistoryResult.NoneExpired, prefs().loadPlayHistory().first().result)
        assertTrue(tx.none { it.cmd == DppProtocol.CMD_DISPENSE })
    }

    @Test fun vendingConfigSendsTheVendRequestInsteadOfASerialDispense() {
        prefs().hardwareSimulation = true
        // Lane 2 maps to cabinet 202 and the other lanes to 0.
        prefs().prizeDispenseConfig = PrizeDispenseConfig(
            grandVendingEnabled = true,
            grandVendingLaneCabinets = longArrayOf(0, 202, 0, 0, 0),
        )
        playFromHome()
        val tx = sent(serial)
        // Five balls in lane 2 give the lane-5 grand, which is served by the vend request to the
        // backend stub.
        balls(List(5) { 2 }) { serial.injectPassage(it) }
        rule.awaitText(s.dispenseOk)

        val id = prefs().machineDeviceId
        val vend = StubWorld.backend.vends().single { it.optString("device_id") == id }
        assertEquals("lane5", vend.getString("detail"))
        assertEquals("[0,5,0,0,0]", vend.getJSONArray("lane_counts").toString())
        val d = rule.report(BackendStub.PRIZE_ROUND_PATH).getJSONObject("dispense")
        assertEquals(true, d.get("success"))
        // A vend has no rod, so used_device is null even on success.
        assertTrue(d.isNull("used_device"))
        assertTrue(tx.none { it.cmd == DppProtocol.CMD_DISPENSE })
    }
}
