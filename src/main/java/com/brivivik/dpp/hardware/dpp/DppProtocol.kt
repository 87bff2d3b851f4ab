/*
 * Holds the frame constants and checksum that DppFrameParser checks, and builds outgoing Android
 * frames with the same layout and checksum.
 */
package com.brivivik.dpp.hardware.dpp

object DppProtocol {
    const val FRAME_HEADER = 0x55
    const val FRAME_FROM_ANDROID = 0xBB
    const val FRAME_FROM_MCU = 0xAA

    const val CMD_COIN = 0x01
    const val CMD_START = 0x02
    const val CMD_DISPENSE = 0x03
    const val CMD_PASSAGE = 0x04

    const val DEFAULT_PORT = "/dev/ttyS5"
    const val DEFAULT_BAUD = 115200
    const val DISPENSE_TIMEOUT_MS = 30_000L

    /**
     * Low byte of length plus cmd plus each unsigned data byte; e.g. length 3, cmd 0x01, data 05
     * gives 0x09.
     */
    fun checksum(length: Int, cmd: Int, data: ByteArray): Int {
        var sum = length + cmd
        for (b in data) sum += b.toInt() and 0xFF
        return sum and 0xFF
    }

    /**
     * Length counts cmd, data and checksum, so the buffer is 5 plus the data size; e.g. CMD_COIN
     * with data 05 yields 55 BB 03 01 05 09.
     */
    fun buildAndroidFrame(cmd: Int, data: ByteArray = ByteArray(0)): ByteArray {
        val length = data.size + 2
        val buf = ByteArray(5 + data.size)
        var i = 0
        buf[i++] = FRAME_HEADER.toByte()
        buf[i++] = FRAME_FROM_ANDROID.toByte()
        buf[i++] = length.toByte()
        buf[i++] = cmd.toByte()
        if (data.isNotEmpty()) {
            System.arraycopy(data, 0, buf, i, data.size)
        }
        buf[buf.size - 1] = checksum(length, cmd, data).toByte()
        return buf
    }

    fun toHex(bytes: ByteArray): String =
        bytes.joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }
}
