/*
 * Rebuilds frames from the microcontroller out of a serial byte stream that may arrive split or
 * with stray bytes. The buffer is kept between append calls, and an incomplete tail waits there
 * for more data.
 */
package com.brivivik.dpp.hardware.dpp

class DppFrameParser {
    private val buffer = ArrayList<Byte>(256)

    fun append(chunk: ByteArray, offset: Int, len: Int): List<DppFrame> {
        for (i in offset until offset + len) buffer.add(chunk[i])
        return drain()
    }

    // Frame layout: 0x55 0xAA <length> <cmd> <data...> <checksum>, where length counts cmd, data and checksum.
    private fun drain(): List<DppFrame> {
        val result = ArrayList<DppFrame>()
        var idx = 0
        while (idx < buffer.size) {
            if (buffer[idx].toInt() and 0xFF != DppProtocol.FRAME_HEADER) {
                idx++
                continue
            }
            // Needs the header, direction and length bytes present; otherwise stops and waits for
            // the next append.
            if (idx + 2 >= buffer.size) break
            if (buffer[idx + 1].toInt() and 0xFF != DppProtocol.FRAME_FROM_MCU) {
                idx++
                continue
            }
            val length = buffer[idx + 2].toInt() and 0xFF
            if (length < 2) {
                idx++
                continue
            }
            // Header, direction and length bytes plus length; e.g. length 3 gives 6 bytes, 55 AA
            // 03 01 05 09.
            val total = length + 3
            if (idx + total > buffer.size) break
            val cmd = buffer[idx + 3].toInt() and 0xFF
            val dataLen = (length - 2).coerceAtLeast(0)
            val data = ByteArray(dataLen) { buffer[idx + 4 + it] }
            val sum = buffer[idx + 4 + dataLen].toInt() and 0xFF
            // A frame with a bad checksum is dropped, but its whole span is still skipped.
            if (sum == DppProtocol.checksum(length, cmd, data)) {
                result.add(DppFrame(cmd, data))
            }
            idx += total
        }
        // Removes everything scanned or consumed, keeping only a partial frame that starts at idx.
        if (idx > 0) repeat(idx) { buffer.removeAt(0) }
        return result
    }
}
