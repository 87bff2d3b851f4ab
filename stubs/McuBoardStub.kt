// Stands in for the MCU board on the machine's serial port (coin acceptor, lane sensors, prize
// dispensers), which cannot be had here. It owns a pseudo-terminal made by Debian's `socat`; the
// app opens the other end through its own `serial_port` preference, its own SerialPort and JNI
// library, and the two speak the frame protocol exactly as DppProtocol / DppFrameParser define it:
//   55 <src> <len> <cmd> <data...> <sum>   src BB = from Android, AA = from the MCU,
//   len = data bytes + 2 (cmd and sum), sum = low 8 bits of len + cmd + data.
package com.brivivik.dpp.stubs

import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * The board: start [start], point the app's `serial_port` preference at [appPath], then
 * [sendCoin] / [sendLaneBall] and read what came back in [received] / [acks].
 * Start (0x02) is answered by echo; dispense (0x03 [device, qty]) by [DispenseResult]:
 * success `[device, qty]`, failure `[device, 0]`, or no reply at all.
 */
class McuBoardStub(dir: File? = null) : Closeable {
    private val ownDir = dir == null
    private val dir: File = dir ?: Files.createTempDirectory("mcu-board").toFile()

    enum class DispenseResult { SUCCESS, FAILURE, NO_REPLY }

    /** The app side of the pseudo-terminal (a symlink to /dev/pts/N): the `serial_port` value. */
    val appPath: String = File(this.dir, "ttyDPP").absolutePath

    /** The answer to a dispense for a device without its own entry in [setDispenseResult]. */
    @Volatile
    var dispenseResult: DispenseResult = DispenseResult.SUCCESS

    /** Wait before answering a dispense, as a real dispenser takes a while. */
    @Volatile
    var dispenseReplyDelayMs: Long = 0

    private val perDevice = ConcurrentHashMap<Int, DispenseResult>()
    private val lock = Object()
    private val frames = ArrayList<DppFrame>()
    private val bad = ArrayList<ByteArray>()
    private val buffer = ArrayList<Byte>()
    private var process: Process? = null
    private var toPty: OutputStream? = null
    private var reader: Thread? = null

    /** Every well-formed frame the app sent (55 BB ...), in order. */
    val received: List<DppFrame> get() = synchronized(lock) { frames.toList() }

    /** The app's ACKs: its echoes of coin (0x01) and lane-ball (0x04) frames. */
    val acks: List<DppFrame> get() = received.filter { it.cmd == DppProtocol.CMD_COIN || it.cmd == DppProtocol.CMD_PASSAGE }

    /** Frames from the app whose checksum did not match, as raw bytes. */
    val badFrames: List<ByteArray> get() = synchronized(lock) { bad.toList() }

    fun setDispenseResult(device: Int, result: DispenseResult) {
        perDevice[device] = result
    }

    /** Starts socat and the reader; returns once [appPath] exists. */
    fun start(): McuBoardStub {
        val p = ProcessBuilder("socat", "PTY,link=$appPath,rawer", "STDIO")
            .redirectError(File(dir, "socat.log"))
            .start()
        process = p
        toPty = p.outputStream
        val deadline = System.currentTimeMillis() + 5_000
        while (!File(appPath).exists()) {
            if (!p.isAlive || System.currentTimeMillis() > deadline) {
                close()
                throw IOException("socat did not make $appPath: " + File(dir, "socat.log").readText())
            }
            Thread.sleep(20)
        }
        reader = Thread({ readLoop(p.inputStream) }, "mcu-board-stub").apply {
            isDaemon = true
            start()
        }
        return this
    }

    /** Coin frame 55 AA 03 01 <amount> <sum>. */
    fun sendCoin(amount: Int = 1) = sendFrame(DppProtocol.CMD_COIN, byteArrayOf(amount.toByte()))

    /** Lane-ball frame 55 AA 03 04 <lane> <sum>. */
    fun sendLaneBall(lane: Int) = sendFrame(DppProtocol.CMD_PASSAGE, byteArrayOf(lane.toByte()))

    fun sendFrame(cmd: Int, data: ByteArray = ByteArray(0)) = sendRaw(mcuFrame(cmd, data))

    /** Writes bytes as they are: for split frames, noise or a bad checksum. */
    fun sendRaw(bytes: ByteArray) {
        val out = toPty ?: throw IllegalStateException("board not started")
        synchronized(out) {
            out.write(bytes)
            out.flush()
        }
    }

    /** Waits up to [timeoutMs] for a frame from the app that matches; null when none came. */
    fun awaitFrame(timeoutMs: Long = 5_000, match: (DppFrame) -> Boolean): DppFrame? {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                frames.firstOrNull(match)?.let { return it }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                lock.wait(left)
            }
        }
    }

    /** Waits for the app's ACK of a coin or lane-ball frame with these data bytes. */
    fun awaitAck(cmd: Int, data: ByteArray, timeoutMs: Long = 5_000): DppFrame? =
        awaitFrame(timeoutMs) { it.cmd == cmd && it.data.contentEquals(data) }

    fun clearReceived() = synchronized(lock) {
        frames.clear()
        bad.clear()
    }

    override fun close() {
        process?.destroy()
        process?.waitFor()
        process = null
        toPty = null
        reader = null
        File(appPath).delete()
        if (ownDir) {
            File(dir, "socat.log").delete()
            dir.delete()
        }
    }

    private fun readLoop(input: InputStream) {
        val chunk = ByteArray(256)
        while (true) {
            val n = try {
                input.read(chunk)
            } catch (_: IOException) {
                -1
            }
            if (n < 0) return
            for (i in 0 until n) buffer.add(chunk[i])
            drain()
        }
    }

    // The app's frames, cut the way DppFrameParser cuts the board's ones but with source 0xBB.
    private fun drain() {
        var idx = 0
        while (idx < buffer.size) {
            if (buffer[idx].toInt() and 0xFF != DppProtocol.FRAME_HEADER) {
                idx++
                continue
            }
            if (idx + 2 >= buffer.size) break
            if (buffer[idx + 1].toInt() and 0xFF != DppProtocol.FRAME_FROM_ANDROID) {
                idx++
                continue
            }
            val length = buffer[idx + 2].toInt() and 0xFF
            if (length < 2) {
                idx++
                continue
            }
            val total = length + 3
            if (idx + total > buffer.size) break
            val cmd = buffer[idx + 3].toInt() and 0xFF
            val data = ByteArray(length - 2) { buffer[idx + 4 + it] }
            val sum = buffer[idx + 4 + data.size].toInt() and 0xFF
            if (sum == DppProtocol.checksum(length, cmd, data)) {
                onFrame(DppFrame(cmd, data))
            } else {
                synchronized(lock) { bad.add(ByteArray(total) { buffer[idx + it] }) }
            }
            idx += total
        }
        repeat(idx) { buffer.removeAt(0) }
    }

    private fun onFrame(frame: DppFrame) {
        synchronized(lock) {
            frames.add(frame)
            lock.notifyAll()
        }
        when (frame.cmd) {
            DppProtocol.CMD_START -> sendFrame(DppProtocol.CMD_START, frame.data)
            DppProtocol.CMD_DISPENSE -> {
                val device = frame.data.getOrNull(0)?.toInt()?.and(0xFF) ?: return
                val qty = frame.data.getOrNull(1)?.toInt()?.and(0xFF) ?: 1
                val result = perDevice[device] ?: dispenseResult
                if (result == DispenseResult.NO_REPLY) return
                if (dispenseReplyDelayMs > 0) Thread.sleep(dispenseReplyDelayMs)
                val answer = if (result == DispenseResult.SUCCESS) qty else 0
                sendFrame(DppProtocol.CMD_DISPENSE, byteArrayOf(device.toByte(), answer.toByte()))
            }
        }
    }

    companion object {
        /** A board frame: the app's own frame builder, with the source byte set to 0xAA. */
        fun mcuFrame(cmd: Int, data: ByteArray = ByteArray(0)): ByteArray =
            DppProtocol.buildAndroidFrame(cmd, data).also { it[1] = DppProtocol.FRAME_FROM_MCU.toByte() }
    }
}

/**
 * Runs the board by hand: prints the app-side path, then reads commands from stdin:
 * `coin [n]`, `ball <lane>`, `dispense success|failure|none [device]`, `delay <ms>`, `quit`.
 */
fun main() {
    McuBoardStub().start().use { board ->
        println("serial_port=${board.appPath}")
        while (true) {
            val words = readLine()?.trim()?.split(Regex("\\s+")) ?: break
            when (words[0]) {
                "coin" -> board.sendCoin(words.getOrNull(1)?.toInt() ?: 1)
                "ball" -> board.sendLaneBall(words[1].toInt())
                "dispense" -> {
                    val result = when (words.getOrNull(1)) {
                        "failure" -> McuBoardStub.DispenseResult.FAILURE
                        "none" -> McuBoardStub.DispenseResult.NO_REPLY
                        else -> McuBoardStub.DispenseResult.SUCCESS
                    }
                    val device = words.getOrNull(2)?.toInt()
                    if (device == null) board.dispenseResult = result else board.setDispenseResult(device, result)
                }
                "delay" -> board.dispenseReplyDelayMs = words[1].toLong()
                "quit" -> break
            }
            println("received=${board.received} badFrames=${board.badFrames.size}")
        }
    }
}
