/*
 * Runs DppSerialManager end to end against McuBoardStub, which exposes a device path (appPath) and
 * records the frames it receives and the acks it gets. Each test opens that path, either directly
 * or through the serialPort preference. The board then sends frames or answers dispense commands,
 * and the manager's listener appends (direction, frame) pairs to seen, which awaitRx and
 * seen(direction) poll. The last test turns on simulation and never touches a port. tearDown
 * closes both ends after each test.
 */
package com.brivivik.dpp.hardware.serial

import android.os.Looper
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol.CMD_COIN
import com.brivivik.dpp.hardware.dpp.DppProtocol.CMD_DISPENSE
import com.brivivik.dpp.hardware.dpp.DppProtocol.CMD_PASSAGE
import com.brivivik.dpp.hardware.dpp.DppProtocol.CMD_START
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.stubs.McuBoardStub
import com.brivivik.dpp.stubs.McuBoardStub.DispenseResult
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 23: DppSerialManager through SerialPort and libserial_port against the board stand-in. */
@RunWith(RobolectricTestRunner::class)
class DppSerialLinkTest {
    /**
     * Started when the test instance is built, so each test gets its own running board.
     */
    private val board = McuBoardStub().start()
    private val serial = DppSerialManager()
    /**
     * Copy-on-write because the listener adds from the manager's read thread while the test thread
     * filters the list.
     */
    private val seen = CopyOnWriteArrayList<Pair<String, DppFrame>>()
    /**
     * A sibling of the board's device in the same directory that the tests expect not to exist.
     */
    private val missing = File(File(board.appPath).parentFile, "ttyMissing").path

    init {
        // Registered before any open, so no frame arrives unseen.
        serial.addListener { frame, direction, _ -> seen.add(direction to frame) }
    }

    @After fun tearDown() {
        serial.close()
        board.close()
    }

    /**
     * Runs a blocking call on Dispatchers.IO and waits for its result, keeping open and preference
     * setup off the test thread.
     */
    private fun <T> io(block: () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    private fun seen(direction: String) = seen.filter { it.first == direction }.map { it.second }

    private fun frame(cmd: Int, vararg data: Int) = DppFrame(cmd, ByteArray(data.size) { data[it].toByte() })

    private fun awaitRx(frame: DppFrame): Boolean {
        // Polls every 10 ms for up to 5 s and returns false on timeout, so a lost frame fails the
        // assertion instead of hanging the test.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            if (frame in seen("RX")) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Runs the host's stty on the board's device path and returns its trimmed output; for example,
     * "speed" yields the current baud rate.
     */
    private fun stty(vararg args: String): String =
        ProcessBuilder("stty", "-F", board.appPath, *args).start().inputStream.bufferedReader().readText().trim()

    @Test fun preferencePortOpensRawAt115200AndBoardCoinAndBallReachListenersAndAreAcked() {
        stty("sane") // a tty comes up cooked (line buffered, echoing): open must make it raw
        DppPreferences(RuntimeEnvironment.getApplication()).serialPort = board.appPath
        // applyHardwareSimulation reads the serialPort preference set just above and opens that
        // path.
        io { DppPreferences(RuntimeEnvironment.getApplication()).applyHardwareSimulation(serial) }
        assertTrue(serial.isOpen)
        assertEquals("115200", stty("speed"))

        board.sendCoin(2)
        assertNotNull(board.awaitAck(CMD_COIN, byteArrayOf(2)))
        assertTrue(awaitRx(frame(CMD_COIN, 2)))
        // For a coin frame, the listener sees the ACK the manager sends before the RX it delivers.
        assertEquals(listOf("ACK", "RX"), seen.filter { it.second.cmd == CMD_COIN }.map { it.first })
        board.sendLaneBall(3)
        assertNotNull(board.awaitAck(CMD_PASSAGE, byteArrayOf(3)))
        assertTrue(awaitRx(frame(CMD_PASSAGE, 3)))

        serial.close()
        assertFalse(serial.isOpen)
        // Once the port is closed, sendStart reports failure.
        assertFalse(serial.sendStart())
    }

    @Test fun dispenseWaitsForTheBoardsReplyAndReportsSuccessFailureAndSilence() {
        assertTrue(io { serial.open(board.appPath, 115200) })
        // The 200 ms delay lets the elapsed-time check below prove that dispenseAndWait waited for
        // the reply.
        board.dispenseReplyDelayMs = 200
        // Device 2 answers with result byte 0, and device 3 never answers.
        board.setDispenseResult(2, DispenseResult.FAILURE)
        board.setDispenseResult(3, DispenseResult.NO_REPLY)

        val t0 = System.currentTimeMillis()
        assertEquals(frame(CMD_DISPENSE, 1, 1), runBlocking { serial.dispenseAndWait(1, 1, 5_000) })
        assertTrue(System.currentTimeMillis() - t0 >= 200)
        // The request goes out as 2,1, and the returned reply frame 2,0 is how a failure reaches
        // the caller.
        assertEquals(frame(CMD_DISPENSE, 2, 0), runBlocking { serial.dispenseAndWait(2, 1, 5_000) })
        // With no reply, the call gives up after its 400 ms timeout and returns null.
        assertNull(runBlocking { serial.dispenseAndWait(3, 1, 400) })
        // The board receives all three requests with count 1 each, whatever their outcome.
        assertEquals(
            listOf(frame(CMD_DISPENSE, 1, 1), frame(CMD_DISPENSE, 2, 1), frame(CMD_DISPENSE, 3, 1)),
            board.received.filter { it.cmd == CMD_DISPENSE },
        )
    }

    @Test fun frameSplitAcrossReadsIsJoinedAndBadChecksumIsDroppedUnacked() {
        assertTrue(io { serial.open(board.appPath, 115200) })
        val coin = McuBoardStub.mcuFrame(CMD_COIN, byteArrayOf(7))
        // Only the first three bytes of the frame are sent, so the parser must hold a partial
        // frame.
        board.sendRaw(coin.copyOfRange(0, 3))
        Thread.sleep(100) // the read thread polls every 5 ms, so the head is read on its own
        assertTrue(seen.isEmpty())
        board.sendRaw(coin.copyOfRange(3, coin.size))
        assertNotNull(board.awaitAck(CMD_COIN, byteArrayOf(7)))

        // Raising the last byte breaks the checksum.
        val bad = McuBoardStub.mcuFrame(CMD_COIN, byteArrayOf(9)).also { it[it.lastIndex]++ }
        // The bad frame and a good one arrive in one chunk, so the parser must move past the bad
        // one within the same read.
        board.sendRaw(bad + McuBoardStub.mcuFrame(CMD_PASSAGE, byteArrayOf(2)))
        assertNotNull(board.awaitAck(CMD_PASSAGE, byteArrayOf(2)))
        assertTrue(awaitRx(frame(CMD_PASSAGE, 2)))
        assertEquals(listOf(frame(CMD_COIN, 7), frame(CMD_PASSAGE, 2)), seen("RX"))
        // The bad coin frame is neither delivered nor acked; only the two valid frames appear in
        // each list.
        assertEquals(listOf(frame(CMD_COIN, 7), frame(CMD_PASSAGE, 2)), board.acks)
    }

    @Test fun openingAMissingDeviceFailsCleanly() {
        assertFalse(io { serial.open(missing, 115200) })
        assertFalse(serial.isOpen)
        // lastError names the path that failed to open.
        assertTrue(serial.lastError!!.contains(missing))
        val t0 = System.currentTimeMillis()
        // With the port never opened, the send fails at once and null comes back well before the
        // 10 s timeout.
        assertNull(runBlocking { serial.dispenseAndWait(1, 1, 10_000) })
        assertTrue(System.currentTimeMillis() - t0 < 5_000) // gave up on the failed send, no wait
        // After a failed open, the same manager can still open a real port.
        assertTrue(io { serial.open(board.appPath, 115200) })
    }

    @Test fun simulationAnswersStartAndDispenseWithoutAPort() {
        serial.simulationEnabled = true
        // Under simulation, opening a missing path still succeeds.
        assertTrue(io { serial.open(missing, 115200) })
        assertTrue(serial.isOpen)
        assertTrue(serial.sendStart())
        // The simulated board answers START with a START frame, delivered as RX.
        assertEquals(listOf(frame(CMD_START)), seen("RX"))
        // Devices 1..2 answer at once; 3..8 wait for the dispense micro-switch.
        assertEquals(frame(CMD_DISPENSE, 1, 1), runBlocking { serial.dispenseAndWait(1, 1, 1_000) })
        val main = shadowOf(Looper.getMainLooper())
        runBlocking {
            // Started asynchronously because device 5 waits for an injected micro-switch event
            // before it replies.
            val reply = async { serial.dispenseAndWait(5, 1, 5_000) }
            val deadline = System.currentTimeMillis() + 5_000
            // Idling the main looper on each round lets any work posted there run while the
            // pending device is set.
            while (serial.pendingSimDispenseDevice != 5 && System.currentTimeMillis() < deadline) {
                delay(10)
                main.idle()
            }
            assertEquals(5, serial.pendingSimDispenseDevice)
            assertTrue(serial.injectDispenseMicro(6)) // a late reply for another device is not this one's
            assertTrue(serial.injectDispenseMicro(5))
            assertEquals(frame(CMD_DISPENSE, 5, 1), reply.await())
        }
        main.idle()
        // Once the reply has been taken and the looper idled, no simulated dispense is left
        // pending.
        assertNull(serial.pendingSimDispenseDevice)
    }
}
