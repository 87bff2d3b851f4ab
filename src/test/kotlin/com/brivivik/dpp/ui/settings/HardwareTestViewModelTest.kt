/*
 * Drives HardwareTestViewModel against an McuBoardStub through a DppSerialManager. The tests check
 * that a port that cannot open, a dispense answered with failure and a dispense never answered all
 * leave the eight per-device success counts at zero and give a reason in the UI state. The board,
 * preferences, manager and model are built in field initializers, so JUnit's new instance per test
 * gives each test its own. Each test polls model.ui through awaitUi, which advances Robolectric's
 * main looper so queued work and timeouts run.
 */
package com.brivivik.dpp.ui.settings

import android.os.Looper
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol.CMD_DISPENSE
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.stubs.McuBoardStub
import com.brivivik.dpp.stubs.McuBoardStub.DispenseResult
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** HardwareTestViewModel's port and dispense error paths, against the MCU stand-in. */
@RunWith(RobolectricTestRunner::class)
class HardwareTestViewModelTest {
    /**
     * Started at construction; its appPath is the port path the app side opens.
     */
    private val board = McuBoardStub().start()
    private val prefs = DppPreferences(RuntimeEnvironment.getApplication())
    private val serial = DppSerialManager()
    private val model = HardwareTestViewModel(prefs, serial)

    @After fun tearDown() {
        // The app's end is closed first, then the board.
        serial.close()
        board.close()
    }

    /** Runs the main looper [step] at a time until [done] holds for the state (10 s real time at most). */
    private fun awaitUi(step: Duration = Duration.ZERO, done: (HardwareTestUiState) -> Boolean): HardwareTestUiState {
        // The deadline is in wall-clock milliseconds, apart from the looper clock that idleFor
        // moves.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(model.ui.value)) {
            assertTrue("state: ${model.ui.value}", System.currentTimeMillis() < deadline)
            // With the default ZERO step only work already due runs. A 1 s step moves the looper
            // clock, so a 30 s timeout fires after about 30 passes rather than 30 real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            // Gives work on other threads real time between looper passes.
            Thread.sleep(10)
        }
        return model.ui.value
    }

    @Test fun portThatCannotOpenShowsTheErrorAndADispenseIsRefused() {
        // Sits in the board port's folder under a name with no file, so opening it fails.
        val missing = File(File(board.appPath).parentFile, "ttyMissing").path
        // The padding is there to show that the stored value (next line) is trimmed.
        model.updatePort("  $missing ")
        assertEquals(missing, prefs.serialPort)
        model.connect()
        var ui = awaitUi { it.statusText != "串口未連線" }
        assertEquals("失敗：無法開啟 $missing @115200", ui.statusText)
        assertFalse(ui.portOpen)
        assertTrue(ui.logs.first().endsWith("開啟失敗：無法開啟 $missing @115200"))

        // The port never opened, so the dispense is refused before anything is sent.
        model.fireDispense(3)
        ui = awaitUi { it.lastActionResult != null }
        assertEquals("串口未連線，無法下發", ui.lastActionResult)
        assertNull(ui.busyLabel)
        assertEquals(List(8) { 0 }, ui.dispenseOkCounts)
    }

    @Test fun dispenseAnsweredWithZeroOrNotAnsweredCountsNothingAndSaysWhy() {
        board.setDispenseResult(2, DispenseResult.FAILURE)
        board.setDispenseResult(4, DispenseResult.NO_REPLY)
        // No connect() call: the dispense still reaches the board, as the frames checked at the
        // end show.
        prefs.serialPort = board.appPath

        model.fireDispense(2)
        var ui = awaitUi { s -> s.logs.any { it.endsWith("DISPENSE #2 → qty=0") } }
        assertNull(ui.busyLabel)
        assertEquals(List(8) { 0 }, ui.dispenseOkCounts)

        // No reply: the wait gives up after 30 s (of the main looper's clock).
        model.fireDispense(4)
        ui = awaitUi(Duration.ofSeconds(1)) { it.lastActionResult == "設備4 逾時或無回應" }
        assertTrue(ui.logs.first().endsWith("DISPENSE #4 逾時"))
        assertNull(ui.busyLabel)
        assertEquals(List(8) { 0 }, ui.dispenseOkCounts)
        // Exactly one frame per fireDispense, so neither the failure nor the timeout caused a
        // resend.
        assertEquals(
            listOf(DppFrame(CMD_DISPENSE, byteArrayOf(2, 1)), DppFrame(CMD_DISPENSE, byteArrayOf(4, 1))),
            board.received.filter { it.cmd == CMD_DISPENSE },
        )
    }
}
