/*
 * Manages one serial link to a microcontroller speaking the DPP frame protocol, or a simulated one
 * when simulationEnabled is set. Opening, closing and real sends run on a single daemon worker
 * through onSerial, which waits with a timeout; on a timeout it detaches the port and replaces the
 * worker. Incoming bytes pass through the parser into handleParsedFrame, which echoes coin and
 * passage frames, completes the single pending dispense waiter and broadcasts to listeners tagged
 * TX, ACK or RX with a hex dump. In simulation, sends are answered by injected frames, and
 * dispenses to devices 3..8 wait in pendingSimDispenseDevice, a Compose state that is written on
 * the main thread.
 */
package com.brivivik.dpp.hardware.dpp

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivivik.dpp.hardware.serial.SerialPort
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class DppSerialManager {

    /**
     * Volatile because openInternal writes it on the serial worker while any thread may read it.
     */
    @Volatile
    var devicePath: String = DppProtocol.DEFAULT_PORT
        private set

    @Volatile
    var baudRate: Int = DppProtocol.DEFAULT_BAUD
        private set

    /**
     * Read on every open, send and inject; changing it does not by itself close a real port that
     * is already open.
     */
    var simulationEnabled by mutableStateOf(false)

    /**
     * Holds the simulated device (3..8) that is waiting for a manual reply; it is written only
     * through setPendingSimDispense.
     */
    var pendingSimDispenseDevice by mutableStateOf<Int?>(null)
        private set

    /** Last open/send/timeout/injection error message, for the UI. */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Replaced or cleared by openInternal and closeRealPort on the worker, and cleared by
     * recoverAfterSerialTimeout under executorLock.
     */
    private var port: SerialPort? = null
    private val parser = DppFrameParser()
    /**
     * Copy-on-write, so broadcast iterates a snapshot while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<(DppFrame, String, String) -> Unit>()
    /**
     * At most one dispense waiter at a time, guarded by pendingLock; a newer dispenseAndWait call
     * cancels the older waiter.
     */
    private var pending: PendingReply? = null
    private val pendingLock = Any()

    private val opening = AtomicBoolean(false)
    private val simOpen = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val executorLock = Any()
    /**
     * Counts executor rotations; it names the worker thread and lets only the first timeout of a
     * generation rotate.
     */
    private val executorGeneration = AtomicInteger(0)

    @Volatile
    private var serialExecutor: ExecutorService = newSerialExecutor()

    /**
     * A reply matches when its cmd equals cmd and its first data byte, read unsigned, equals
     * device.
     */
    private data class PendingReply(val cmd: Int, val deferred: CompletableDeferred<DppFrame>, val device: Int)

    /**
     * The thread name starts with SERIAL_THREAD_PREFIX, which onSerial checks to run inline;
     * daemon so that a stuck worker does not keep the process alive.
     */
    private fun newSerialExecutor(): ExecutorService {
        val gen = executorGeneration.get()
        return Executors.newSingleThreadExecutor { r ->
            Thread(r, "$SERIAL_THREAD_PREFIX-$gen").apply { isDaemon = true }
        }
    }

    /**
     * In simulation this depends only on simOpen, even if a real port handle exists.
     */
    val isOpen: Boolean
        get() = if (simulationEnabled) simOpen.get() else (port?.isOpened == true)

    fun addListener(listener: (DppFrame, direction: String, hex: String) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (DppFrame, direction: String, hex: String) -> Unit) {
        listeners.remove(listener)
    }

    /** Should run off Main (use [Dispatchers.IO]); runs on the dpp-serial-io worker. */
    fun open(
        path: String = devicePath,
        baud: Int = baudRate,
    ): Boolean {
        // A call made while another open is in flight does not queue; it returns the current
        // isOpen at once.
        if (opening.getAndSet(true)) return isOpen
        return try {
            // Returns false on timeout or exception, with lastError set by onSerial.
            onSerial(timeoutMs = OPEN_TIMEOUT_MS, fallback = false) {
                openInternal(path, baud)
            }
        } finally {
            opening.set(false)
        }
    }

    fun close() {
        // Unit is the fallback, so a timed-out close returns normally after recovery has detached
        // the port.
        onSerial(timeoutMs = CLOSE_TIMEOUT_MS, fallback = Unit) {
            simOpen.set(false)
            closeRealPort()
        }
    }

    private fun openInternal(path: String, baudRate: Int): Boolean {
        // Simulation only records the path and baud and marks itself open, without touching
        // hardware.
        if (simulationEnabled) {
            closeRealPort()
            devicePath = path
            this.baudRate = baudRate
            simOpen.set(true)
            lastError = null
            return true
        }

        // With the same path and baud already open, this is a no-op, so repeated open calls do not
        // reopen.
        if (isOpen && path == devicePath && baudRate == this.baudRate) {
            return true
        }

        // The old port is closed before trying the new one, so a failed open leaves port null with
        // devicePath already changed.
        closeRealPort()
        simOpen.set(false)
        devicePath = path
        this.baudRate = baudRate

        // The callback feeds raw bytes on whatever thread SerialPort uses for reading.
        val p = SerialPort { _, data, offset, len -> onRawBytes(data, offset, len) }
        val ok = p.openPort(path, baudRate, 0)
        if (!ok) {
            lastError = "無法開啟 $path @$baudRate"
            return false
        }
        port = p
        lastError = null
        return true
    }

    /**
     * Close exceptions are swallowed so port is always set to null afterwards.
     */
    private fun closeRealPort() {
        try {
            port?.closePort()
        } catch (_: Exception) {
        }
        port = null
    }

    fun sendFrame(cmd: Int, data: ByteArray = ByteArray(0)): Boolean {
        // The TX broadcast is made in both modes even when sending fails, so listeners log every
        // attempt.
        val frame = DppProtocol.buildAndroidFrame(cmd, data)
        val hex = DppProtocol.toHex(frame)

        if (simulationEnabled) {
            if (!simOpen.get()) {
                lastError = "傳送失敗（模擬未連線）"
                broadcast(DppFrame(cmd, data), "TX", hex)
                return false
            }
            lastError = null
            broadcast(DppFrame(cmd, data), "TX", hex)
            when (cmd) {
                // start: the simulated MCU echoes it back
                DppProtocol.CMD_START -> injectMcuFrame(DppProtocol.CMD_START)
                // dispense: devices 1..2 reply at once, 3..8 wait for a manual reply
                DppProtocol.CMD_DISPENSE -> {
                    // Read unsigned: a byte of -1 becomes 255, which falls in neither range, so
                    // the simulator stays silent.
                    val device = data.getOrNull(0)?.toInt()?.and(0xFF)
                    if (device != null && device in 1..2) {
                        injectMcuFrame(DppProtocol.CMD_DISPENSE, data.copyOf())
                    } else if (device != null && device in 3..8) {
                        setPendingSimDispense(device)
                    }
                }
            }
            return true
        }

        lastError = null
        // Blocks the caller for up to SEND_TIMEOUT_MS; a null port gives false without an error
        // message from onSerial.
        val ok = onSerial(timeoutMs = SEND_TIMEOUT_MS, fallback = false) {
            val p = port
            return@onSerial p?.send(frame) == true
        }
        if (!ok) {
            // Keeps the more specific message onSerial may have set during this send.
            lastError = lastError ?: "傳送失敗（串口未開或寫入錯誤／逾時）"
        }
        broadcast(DppFrame(cmd, data), "TX", hex)
        return ok
    }

    fun sendStart(): Boolean = sendFrame(DppProtocol.CMD_START)

    /**
     * toByte keeps only the low 8 bits, so a quantity of 300 is sent as 44.
     */
    fun sendDispense(device: Int, quantity: Int = 1): Boolean =
        sendFrame(DppProtocol.CMD_DISPENSE, byteArrayOf(device.toByte(), quantity.toByte()))

    /** Sends a dispense command and waits for the matching reply; null on send failure or timeout. */
    suspend fun dispenseAndWait(
        device: Int,
        quantity: Int = 1,
        timeoutMs: Long = DppProtocol.DISPENSE_TIMEOUT_MS,
    ): DppFrame? {
        val deferred = CompletableDeferred<DppFrame>()
        // The waiter is registered before sending because in simulation devices 1..2 are answered
        // inside sendDispense itself; the previous caller's await then fails with cancellation.
        synchronized(pendingLock) {
            pending?.deferred?.cancel()
            pending = PendingReply(DppProtocol.CMD_DISPENSE, deferred, device)
        }
        val sent = withContext(Dispatchers.IO) { sendDispense(device, quantity) }
        if (!sent) {
            synchronized(pendingLock) {
                // The identity check keeps a newer call's waiter from being removed.
                if (pending?.deferred === deferred) pending = null
            }
            return null
        }
        val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
        synchronized(pendingLock) {
            if (pending?.deferred === deferred) pending = null
        }
        // On timeout, any simulated prompt is cleared, whichever device it is for.
        if (result == null && pendingSimDispenseDevice != null) {
            setPendingSimDispense(null)
        }
        return result
    }

    /**
     * Injected frames take the same path as received ones, so echoes, waiter completion and the RX
     * broadcast behave as on hardware.
     */
    fun injectMcuFrame(cmd: Int, data: ByteArray = ByteArray(0)): Boolean {
        if (!simulationEnabled) {
            lastError = "注入被拒（非模擬／非 debug）"
            return false
        }
        handleParsedFrame(DppFrame(cmd, data.copyOf()))
        return true
    }

    fun injectCoin(amount: Int = 1): Boolean =
        injectMcuFrame(DppProtocol.CMD_COIN, byteArrayOf(amount.coerceIn(0, 0xFF).toByte()))

    fun injectPassage(lane: Int): Boolean {
        if (lane !in 1..5) return false
        return injectMcuFrame(DppProtocol.CMD_PASSAGE, byteArrayOf(lane.toByte()))
    }

    /**
     * The quantity is clamped to 1..255; the prompt is cleared only when it matches this device.
     */
    fun injectDispenseMicro(device: Int, quantity: Int = 1): Boolean {
        if (device !in 1..8) return false
        val ok = injectMcuFrame(
            DppProtocol.CMD_DISPENSE,
            byteArrayOf(device.toByte(), quantity.coerceIn(1, 0xFF).toByte()),
        )
        if (ok && pendingSimDispenseDevice == device) {
            setPendingSimDispense(null)
        }
        return ok
    }

    private fun onRawBytes(data: ByteArray, offset: Int, len: Int) {
        // One chunk may yield zero or several frames, each handled in order.
        for (frame in parser.append(data, offset, len)) {
            handleParsedFrame(frame)
        }
    }

    private fun handleParsedFrame(frame: DppFrame) {
        val mcuHex = buildMcuLogHex(frame)
        when (frame.cmd) {
            // coin and passage frames are acknowledged by echoing them back
            DppProtocol.CMD_COIN, DppProtocol.CMD_PASSAGE -> {
                val ack = DppProtocol.buildAndroidFrame(frame.cmd, frame.data)
                if (!simulationEnabled) {
                    try {
                        // Written directly from the reader callback, not through onSerial, so it
                        // has no timeout.
                        port?.send(ack)
                    } catch (e: Exception) {
                        Log.e(TAG, "ACK send failed", e)
                    }
                }
                broadcast(DppFrame(frame.cmd, frame.data), "ACK", DppProtocol.toHex(ack))
            }
        }
        // The waiter is resolved before the RX broadcast, so listeners see the frame after the
        // waiter has been completed.
        resolvePending(frame)
        broadcast(frame, "RX", mcuHex)
    }

    private fun broadcast(frame: DppFrame, direction: String, hex: String) {
        for (l in listeners) {
            try {
                l(frame, direction, hex)
            } catch (e: Exception) {
                Log.e(TAG, "listener error", e)
            }
        }
    }

    /**
     * Rebuilds the frame in MCU-to-Android layout for logging; with 2 data bytes the length byte
     * is 4 and the buffer has 7 bytes, ending in the checksum.
     */
    private fun buildMcuLogHex(frame: DppFrame): String {
        val len = 2 + frame.data.size
        val buf = ByteArray(5 + frame.data.size)
        buf[0] = DppProtocol.FRAME_HEADER.toByte()
        buf[1] = DppProtocol.FRAME_FROM_MCU.toByte()
        buf[2] = len.toByte()
        buf[3] = frame.cmd.toByte()
        if (frame.data.isNotEmpty()) System.arraycopy(frame.data, 0, buf, 4, frame.data.size)
        buf[buf.lastIndex] = DppProtocol.checksum(len, frame.cmd, frame.data).toByte()
        return DppProtocol.toHex(buf)
    }

    private fun resolvePending(frame: DppFrame) {
        var simCleared = false
        synchronized(pendingLock) {
            // Frames with no data give a null device and never match, since a waiter's device is
            // never null.
            val p = pending ?: return
            // complete returns false for a cancelled waiter, which then stays pending until its
            // owner clears it. A reply for another device (a late one) is not this waiter's.
            val device = frame.data.getOrNull(0)?.toInt()?.and(0xFF)
            if (p.cmd == frame.cmd && device == p.device && p.deferred.complete(frame)) {
                pending = null
                if (frame.cmd == DppProtocol.CMD_DISPENSE) simCleared = true
            }
        }
        // Done outside the lock because it may post to the main thread.
        if (simCleared) setPendingSimDispense(null)
    }

    private fun setPendingSimDispense(device: Int?) {
        // On the main thread the state is set at once; elsewhere it is posted so that Compose
        // state changes only on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pendingSimDispenseDevice = device
        } else {
            mainHandler.post { pendingSimDispenseDevice = device }
        }
    }

    /**
     * Runs [block] on the dpp-serial-io worker. If already on that thread, runs inline (no deadlock).
     * Waits at most [timeoutMs]; on timeout the port is dropped and the executor rotated.
     * Returns [fallback] on error or timeout.
     */
    private fun <T> onSerial(timeoutMs: Long, fallback: T, block: () -> T): T {
        // Running inline avoids submitting to the worker from inside its own task, which would
        // wait on itself until the timeout.
        if (Thread.currentThread().name.startsWith(SERIAL_THREAD_PREFIX)) {
            return try {
                block()
            } catch (e: Exception) {
                lastError = e.message ?: e.toString()
                Log.e(TAG, "serial op failed", e)
                fallback
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "serial op on main thread (timeout=${timeoutMs}ms) — prefer Dispatchers.IO")
        }
        // The generation is read before submitting, so a timeout only rotates the executor this
        // task actually ran on.
        val gen = executorGeneration.get()
        val executor = synchronized(executorLock) { serialExecutor }
        return try {
            // After a timeout the submitted task keeps running; only the wait is abandoned.
            executor.submit(Callable { block() }).get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            lastError = "串口逾時（${timeoutMs}ms）"
            Log.e(TAG, lastError!!)
            recoverAfterSerialTimeout(gen)
            fallback
        } catch (e: Exception) {
            // Errors thrown by block arrive wrapped in ExecutionException, so the cause carries
            // the useful message.
            val cause = e.cause ?: e
            lastError = cause.message ?: cause.toString()
            Log.e(TAG, "serial op failed", cause)
            fallback
        }
    }

    /** Drop the stuck port, rotate the executor, then close the port on the current worker. */
    private fun recoverAfterSerialTimeout(failedGen: Int) {
        var p: SerialPort? = null
        synchronized(executorLock) {
            // The port is detached under the lock so no later caller sends on the stuck handle.
            // Its close is deferred to the fresh worker, since the old one may never return. A
            // later timeout of the same generation leaves the port opened since then alone.
            if (executorGeneration.get() == failedGen) {
                p = port
                port = null
                simOpen.set(false)
                executorGeneration.incrementAndGet()
                Log.w(TAG, "rotate serial executor after timeout (gen=$failedGen→${executorGeneration.get()})")
                // The old worker ends once its stuck task returns.
                serialExecutor.shutdown()
                serialExecutor = newSerialExecutor()
            }
        }
        // The close goes to whichever worker is current now; if this timeout did not rotate, p is
        // null and nothing is closed.
        synchronized(executorLock) { serialExecutor }.execute {
            try {
                p?.closePort()
                Log.i(TAG, "closed stuck serial port after timeout")
            } catch (e: Exception) {
                Log.w(TAG, "close stuck port failed: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "DppSerial"
        private const val SERIAL_THREAD_PREFIX = "dpp-serial-io"
        /**
         * Limits in milliseconds for how long the caller waits in onSerial for each kind of
         * operation.
         */
        private const val OPEN_TIMEOUT_MS = 8_000L
        private const val SEND_TIMEOUT_MS = 3_000L
        private const val CLOSE_TIMEOUT_MS = 5_000L
    }
}
