/*
 * Runs a hardware test screen for a serial-connected controller. It mirrors the serial manager's
 * connection and simulation state into one immutable UI state flow, sends start and dispense
 * commands, and injects simulated inputs. It also turns each frame the manager reports into
 * counters, flash timestamps and a rolling log. A listener registered in init and removed in
 * onCleared receives each frame with a direction tag and hex text, then moves onto viewModelScope
 * before onFrame changes state. Open and close run on Dispatchers.IO and are followed by
 * refreshPortStatus, so the shown status matches the manager.
 */
package com.brivivik.dpp.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.DppDeviceLabels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Both dependencies come from outside; the companion factory is how a ViewModelProvider builds
 * this class with them.
 */
class HardwareTestViewModel(
    private val preferences: DppPreferences,
    private val serial: DppSerialManager,
) : ViewModel() {

    /**
     * Seeded from preferences, so the stored simulation flag, port and baud show before any
     * connection attempt.
     */
    private val _ui = MutableStateFlow(
        HardwareTestUiState(
            simulationEnabled = preferences.hardwareSimulation,
            portPath = preferences.serialPort,
            baudRate = preferences.baudRate,
        ),
    )
    val ui: StateFlow<HardwareTestUiState> = _ui.asStateFlow()

    /**
     * Kept in a field so onCleared can remove the same function instance that init added. The
     * launch moves frame handling onto viewModelScope's main dispatcher, whatever thread the
     * manager calls listeners on.
     */
    private val listener: (DppFrame, String, String) -> Unit = { frame, dir, hex ->
        viewModelScope.launch { onFrame(frame, dir, hex) }
    }

    init {
        // The simulation flag is synced before the pending simulated device is read, so that read
        // matches the stored mode.
        serial.simulationEnabled = preferences.hardwareSimulation
        serial.addListener(listener)
        _ui.update { it.copy(pendingMicroDevice = serial.pendingSimDispenseDevice) }
    }

    override fun onCleared() {
        serial.removeListener(listener)
        super.onCleared()
    }

    /**
     * Blank manager values fall back to preferences. For example, a baudRate of 0 before any open
     * shows preferences.baudRate. In the status text, simulation is checked first, so lastError
     * only appears when simulation is off and the port is closed.
     */
    fun refreshPortStatus() {
        _ui.update {
            it.copy(
                portOpen = serial.isOpen,
                portPath = serial.devicePath.ifBlank { preferences.serialPort },
                baudRate = serial.baudRate.takeIf { b -> b > 0 } ?: preferences.baudRate,
                simulationEnabled = serial.simulationEnabled,
                statusText = when {
                    serial.simulationEnabled && serial.isOpen -> "模擬模式（Virtual MCU）"
                    serial.simulationEnabled -> "模擬模式（未連線）"
                    serial.isOpen -> "已連線 ${serial.devicePath} @ ${serial.baudRate}"
                    serial.lastError != null -> "失敗：${serial.lastError}"
                    else -> "串口未連線"
                },
            )
        }
    }

    /**
     * Always closes the current connection, then reopens only if it was open before or simulation
     * is being turned on. Turning simulation off while closed leaves the port closed; turning it
     * on opens the virtual device even from closed. wasOpen must be read before close().
     */
    fun setSimulationEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val wasOpen = serial.isOpen
            preferences.hardwareSimulation = enabled
            withContext(Dispatchers.IO) { serial.close() }
            serial.simulationEnabled = enabled
            _ui.update { it.copy(simulationEnabled = enabled) }
            appendLog(if (enabled) "已啟用硬體模擬" else "已關閉硬體模擬（改用真串口）")
            if (wasOpen || enabled) {
                val port = preferences.serialPort
                val baud = preferences.baudRate
                val ok = withContext(Dispatchers.IO) { serial.open(port, baud) }
                appendLog(
                    if (ok) {
                        if (serial.simulationEnabled) "模擬連線 OK" else "開啟 $port @$baud"
                    } else {
                        "開啟失敗：${serial.lastError}"
                    },
                )
            }
            _ui.update { it.copy(pendingMicroDevice = serial.pendingSimDispenseDevice) }
            refreshPortStatus()
        }
    }

    /**
     * The manager's simulation flag is copied from preferences first, so open() runs in the mode
     * the user saved.
     */
    fun connect() {
        viewModelScope.launch {
            serial.simulationEnabled = preferences.hardwareSimulation
            val port = preferences.serialPort
            val baud = preferences.baudRate
            val ok = withContext(Dispatchers.IO) { serial.open(port, baud) }
            appendLog(if (ok) {
                if (serial.simulationEnabled) "模擬連線 OK" else "開啟 $port @$baud"
            } else {
                "開啟失敗：${serial.lastError}"
            })
            _ui.update { it.copy(pendingMicroDevice = serial.pendingSimDispenseDevice) }
            refreshPortStatus()
        }
    }

    /**
     * pendingMicroDevice is re-read after closing because the manager may change it on close.
     */
    fun disconnect() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { serial.close() }
            appendLog("已關閉串口")
            _ui.update { it.copy(pendingMicroDevice = serial.pendingSimDispenseDevice) }
            refreshPortStatus()
        }
    }

    /**
     * Stores the trimmed path and shows the stored value. An open port is not reopened; the new
     * path is used at the next open.
     */
    fun updatePort(path: String) {
        preferences.serialPort = path.trim()
        _ui.update { it.copy(portPath = preferences.serialPort) }
    }

    /**
     * Like updatePort, this only affects the next open().
     */
    fun updateBaud(baud: Int) {
        preferences.baudRate = baud
        _ui.update { it.copy(baudRate = baud) }
    }

    /**
     * Only failure writes lastActionResult; a successful injection leaves the result text
     * unchanged.
     */
    fun injectCoin(amount: Int = 1) {
        if (!serial.injectCoin(amount)) {
            _ui.update { it.copy(lastActionResult = "模擬投幣失敗：${serial.lastError}") }
        }
    }

    fun injectPassage(lane: Int) {
        if (!serial.injectPassage(lane)) {
            _ui.update { it.copy(lastActionResult = "模擬球道$lane 失敗：${serial.lastError}") }
        }
    }

    /** 模擬微動開關觸發 */
    fun injectDispenseMicro(device: Int) {
        // pendingMicroDevice is read after the injection, so the screen reflects any change the
        // injection made to the manager's pending device.
        val ok = serial.injectDispenseMicro(device)
        val label = DppDeviceLabels.fullCaption(device)
        _ui.update {
            it.copy(
                pendingMicroDevice = serial.pendingSimDispenseDevice,
                lastActionResult = if (ok) "出貨微動已注入：$label" else "出貨微動失敗：${serial.lastError}",
            )
        }
    }

    /**
     * ensureOpen reports its own failure, so this only returns. busyLabel is cleared directly in
     * the result update.
     */
    fun fireStartValve() {
        viewModelScope.launch {
            if (!ensureOpen()) return@launch
            setBusy("電磁閥開局…")
            val sent = withContext(Dispatchers.IO) { serial.sendStart() }
            _ui.update {
                it.copy(
                    busyLabel = null,
                    lastActionResult = if (sent) "已送出開局（電磁閥）" else "開局傳送失敗",
                    pendingMicroDevice = serial.pendingSimDispenseDevice,
                )
            }
            appendLog(if (sent) "TX START 電磁閥" else "TX START 失敗")
        }
    }

    /** 出貨並等待 MCU 回報 */
    fun fireDispense(device: Int, quantity: Int = 1) {
        viewModelScope.launch {
            if (!ensureOpen()) return@launch
            setBusy("出貨中 設備$device…")
            // The second data byte is read as the reported quantity. Masking with 0xFF reads a
            // byte of 0xFF as 255 rather than -1.
            val frame = serial.dispenseAndWait(device, quantity)
            val qty = frame?.data?.getOrNull(1)?.toInt()?.and(0xFF)
            _ui.update {
                it.copy(
                    busyLabel = null,
                    lastActionResult = when {
                        frame == null -> "設備$device 逾時或無回應"
                        qty != null && qty != 0 -> "設備$device 出貨成功 ×$qty"
                        else -> "設備$device 回報數量為 0"
                    },
                    pendingMicroDevice = serial.pendingSimDispenseDevice,
                )
            }
            appendLog(
                if (frame != null) "DISPENSE #$device → qty=${qty ?: "?"}"
                else "DISPENSE #$device 逾時",
            )
        }
    }

    /**
     * The list sizes match the indexing in onFrame: 5 lanes, 8 dispense devices and 6 micro-switch
     * slots for devices 3 to 8. Logs, the pending device and the flash tokens are kept.
     */
    fun clearCounters() {
        _ui.update {
            it.copy(
                coinTotal = 0,
                lastCoinAmount = 0,
                passageHits = List(5) { 0 },
                passageFlash = emptyMap(),
                dispenseOkCounts = List(8) { 0 },
                dispenseFlash = emptyMap(),
                microHits = List(6) { 0 },
                microFlash = emptyMap(),
                valveTxCount = 0,
                lastActionResult = "計數已清除",
            )
        }
    }

    /**
     * Returns at once when open. Otherwise it repeats the connect sequence and, on failure, also
     * sets the result text, so callers can just return.
     */
    private suspend fun ensureOpen(): Boolean {
        if (serial.isOpen) return true
        serial.simulationEnabled = preferences.hardwareSimulation
        val port = preferences.serialPort
        val baud = preferences.baudRate
        val ok = withContext(Dispatchers.IO) { serial.open(port, baud) }
        appendLog(if (ok) {
            if (serial.simulationEnabled) "模擬連線 OK" else "開啟 $port @$baud"
        } else {
            "開啟失敗：${serial.lastError}"
        })
        _ui.update { it.copy(pendingMicroDevice = serial.pendingSimDispenseDevice) }
        refreshPortStatus()
        if (!ok) {
            _ui.update { it.copy(lastActionResult = "串口未連線，無法下發") }
        }
        return ok
    }

    /**
     * Cancelling the previous timer stops an earlier action's timeout from clearing a newer label
     * too soon.
     */
    private fun setBusy(label: String) {
        clearBusyJob?.cancel()
        _ui.update { it.copy(busyLabel = label) }
        // Clears the label if no result does so first; outlasts the 30 s dispense wait.
        clearBusyJob = viewModelScope.launch { delay(35_000L); _ui.update { it.copy(busyLabel = null) } }
    }

    private var clearBusyJob: Job? = null

    /**
     * Frames tagged "ACK" and "TX" are handled explicitly; any other direction is treated as
     * received from the MCU. Each branch logs before parsing, so frames rejected by the early
     * returns below still appear in the log.
     */
    private fun onFrame(frame: DppFrame, dir: String, hex: String) {
        when {
            dir == "ACK" -> appendLog("ACK $hex")
            dir == "TX" -> {
                appendLog("TX $hex")
                when (frame.cmd) {
                    // 開局（電磁閥）
                    DppProtocol.CMD_START -> _ui.update {
                        // The current time is used as a token, so each event yields a state that
                        // differs even when nothing else changes.
                        it.copy(
                            valveTxCount = it.valveTxCount + 1,
                            valveFlashToken = System.currentTimeMillis(),
                        )
                    }
                    // 出貨下發
                    DppProtocol.CMD_DISPENSE -> {
                        // A frame with no first byte, or a device outside 1..8, leaves onFrame
                        // without changing counters.
                        val device = frame.data.getOrNull(0)?.toInt()?.and(0xFF) ?: return
                        if (device !in 1..8) return
                        // 記錄出貨閃爍時間；無模擬待觸發設備時，器 3～8 視為待觸發的微動設備
                        _ui.update { s ->
                            val flash = s.dispenseFlash.toMutableMap()
                            flash[device] = System.currentTimeMillis()
                            // Priority: the manager's pending simulated device, otherwise the sent
                            // device if it is 3 to 8, otherwise the previous value. For example,
                            // sending device 5 with nothing pending sets 5, while sending device 2
                            // keeps the old value.
                            val nextPending = serial.pendingSimDispenseDevice
                                ?: if (device in 3..8) device else s.pendingMicroDevice
                            s.copy(
                                pendingMicroDevice = nextPending,
                                dispenseFlash = flash,
                            )
                        }
                    }
                }
            }
            else -> {
                appendLog("RX $hex")
                when (frame.cmd) {
                    // 投幣
                    DppProtocol.CMD_COIN -> {
                        // A missing amount byte counts as 0, so the total is unchanged but the
                        // coin flash still fires.
                        val qty = frame.data.firstOrNull()?.toInt()?.and(0xFF) ?: 0
                        _ui.update {
                            it.copy(
                                coinTotal = it.coinTotal + qty,
                                lastCoinAmount = qty,
                                coinFlashToken = System.currentTimeMillis(),
                            )
                        }
                    }
                    // 開局回覆
                    DppProtocol.CMD_START -> {
                        _ui.update {
                            it.copy(
                                valveFlashToken = System.currentTimeMillis(),
                                lastActionResult = "MCU 回覆開局",
                            )
                        }
                    }
                    // 出貨回報
                    DppProtocol.CMD_DISPENSE -> {
                        val device = frame.data.getOrNull(0)?.toInt()?.and(0xFF)
                        val qty = frame.data.getOrNull(1)?.toInt()?.and(0xFF)
                        _ui.update { s ->
                            var next = s.copy(
                                pendingMicroDevice = serial.pendingSimDispenseDevice,
                                lastActionResult = "MCU 出貨回報 設備$device ×$qty",
                            )
                            // Only a valid device with a nonzero quantity is counted. Device 4
                            // increments dispenseOkCounts[3].
                            if (device != null && device in 1..8 && qty != null && qty != 0) {
                                val ok = next.dispenseOkCounts.toMutableList()
                                ok[device - 1] = ok[device - 1] + 1
                                val at = next.dispenseFlash.toMutableMap()
                                at[device] = System.currentTimeMillis()
                                next = next.copy(dispenseOkCounts = ok, dispenseFlash = at)
                                if (device in 3..8) {
                                    val hits = next.microHits.toMutableList()
                                    // Devices 3 to 8 map to micro slots 0 to 5. Device 3 uses slot
                                    // 0 and device 8 uses slot 5, matching the 6-entry microHits
                                    // list.
                                    val idx = device - 3
                                    hits[idx] = hits[idx] + 1
                                    val mt = next.microFlash.toMutableMap()
                                    mt[device] = System.currentTimeMillis()
                                    next = next.copy(
                                        microHits = hits,
                                        microFlash = mt,
                                        pendingMicroDevice = serial.pendingSimDispenseDevice,
                                    )
                                }
                            }
                            next
                        }
                    }
                    // 球道通過
                    DppProtocol.CMD_PASSAGE -> {
                        // Lanes 1 to 5 map to passageHits indices 0 to 4. A missing byte or an
                        // out-of-range lane is ignored.
                        val lane = frame.data.firstOrNull()?.toInt()?.and(0xFF) ?: return
                        if (lane !in 1..5) return
                        _ui.update { s ->
                            val hits = s.passageHits.toMutableList()
                            hits[lane - 1] = hits[lane - 1] + 1
                            val ts = s.passageFlash.toMutableMap()
                            ts[lane] = System.currentTimeMillis()
                            s.copy(
                                passageHits = hits,
                                passageFlash = ts,
                            )
                        }
                    }
                }
            }
        }
    }

    private fun appendLog(line: String) {
        // The prefix is the millisecond clock modulo 100000, so it wraps every 100 seconds. A
        // clock ending in 123456789 gives 56789.
        val stamped = "${System.currentTimeMillis() % 100000}: $line"
        _ui.update {
            // The newest line goes first, and only the latest 40 are kept.
            it.copy(logs = (listOf(stamped) + it.logs).take(40))
        }
    }

    companion object {
        /**
         * Builds a new HardwareTestViewModel for any requested class. The unchecked cast relies on
         * callers only requesting this type.
         */
        fun factory(
            preferences: DppPreferences,
            serial: DppSerialManager,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                HardwareTestViewModel(preferences, serial) as T
        }
    }
}
