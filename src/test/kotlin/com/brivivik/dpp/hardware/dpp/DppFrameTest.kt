package com.brivivik.dpp.hardware.dpp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class DppFrameTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** The same frame as the board sends it: the app's own builder with the MCU source byte. */
    private fun mcuFrame(cmd: Int, vararg data: Int) =
        DppProtocol.buildAndroidFrame(cmd, bytes(*data)).also { it[1] = DppProtocol.FRAME_FROM_MCU.toByte() }

    @Test fun androidFrameLayoutAndChecksum() {
        assertArrayEquals(bytes(0x55, 0xBB, 0x02, 0x02, 0x04), DppProtocol.buildAndroidFrame(DppProtocol.CMD_START))
        assertArrayEquals(bytes(0x55, 0xBB, 0x04, 0x03, 0x05, 0x01, 0x0D),
            DppProtocol.buildAndroidFrame(DppProtocol.CMD_DISPENSE, bytes(0x05, 0x01)))
        // Data bytes count unsigned and the sum keeps its low 8 bits: 4 + 1 + 255 + 128 = 0x184.
        assertEquals(0x84, DppProtocol.buildAndroidFrame(DppProtocol.CMD_COIN, bytes(0xFF, 0x80)).last().toInt() and 0xFF)
    }

    @Test fun parserJoinsSplitFramesAndSkipsNoise() {
        val parser = DppFrameParser()
        val stream = bytes(0x00, 0x55, 0x13) + bytes(0x55, 0xAA, 0x01) + mcuFrame(DppProtocol.CMD_COIN, 0x02) +
            mcuFrame(DppProtocol.CMD_PASSAGE, 0x03)
        val got = ArrayList<DppFrame>()
        // Byte by byte, each from a larger read buffer whose stale tail must be ignored.
        for (b in stream) got += parser.append(bytes(0x77, b.toInt(), 0x55, 0xAA, 0x03, 0x01, 0x09), 1, 1)
        assertEquals(listOf(DppFrame(DppProtocol.CMD_COIN, bytes(0x02)), DppFrame(DppProtocol.CMD_PASSAGE, bytes(0x03))), got)
        // Two frames in one chunk.
        val both = mcuFrame(DppProtocol.CMD_DISPENSE, 0x04, 0x01) + mcuFrame(DppProtocol.CMD_START)
        assertEquals(2, parser.append(both, 0, both.size).size)
    }

    @Test fun parserDropsBadChecksumAndAndroidFrames() {
        val parser = DppFrameParser()
        val bad = mcuFrame(DppProtocol.CMD_COIN, 0x01).also { it[it.size - 1] = (it.last() + 1).toByte() }
        val own = DppProtocol.buildAndroidFrame(DppProtocol.CMD_COIN, bytes(0x01))
        val good = mcuFrame(DppProtocol.CMD_COIN, 0x07)
        val stream = bad + own + good
        assertEquals(listOf(DppFrame(DppProtocol.CMD_COIN, bytes(0x07))), parser.append(stream, 0, stream.size))
    }
}
