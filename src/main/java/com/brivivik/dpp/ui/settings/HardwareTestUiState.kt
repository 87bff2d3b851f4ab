/*
 * Holds one immutable snapshot of a hardware test screen: serial port settings that default to
 * DppProtocol's constants, connection and simulation status, per-device trigger counters, busy and
 * result labels, and log lines.
 */
package com.brivivik.dpp.ui.settings

import com.brivivik.dpp.hardware.dpp.DppProtocol

/**
 * The counter lists start zeroed with fixed sizes of 5, 6 and 8, matching the device counts in the
 * field comments. Being a data class, the state changes only by building a new instance, for
 * example with copy.
 */
data class HardwareTestUiState(
    val portOpen: Boolean = false,
    val portPath: String = DppProtocol.DEFAULT_PORT,
    val baudRate: Int = DppProtocol.DEFAULT_BAUD,
    val simulationEnabled: Boolean = false,
    val statusText: String = "串口未連線",
    /** 投幣累計點數 */
    val coinTotal: Int = 0,
    val lastCoinAmount: Int = 0,
    val coinFlashToken: Long = 0,
    /** 出料道 1..5 觸發次數 */
    val passageHits: List<Int> = listOf(0, 0, 0, 0, 0),
    val passageFlash: Map<Int, Long> = emptyMap(),
    /** 微動 1..6 觸發次數 */
    val microHits: List<Int> = List(6) { 0 },
    val microFlash: Map<Int, Long> = emptyMap(),
    /** 待驗證的微動裝置 */
    val pendingMicroDevice: Int? = null,
    /** 閥門指令發送次數 */
    val valveTxCount: Int = 0,
    val valveFlashToken: Long = 0,
    /** 8 個送出口各自的成功次數 */
    val dispenseOkCounts: List<Int> = List(8) { 0 },
    val dispenseFlash: Map<Int, Long> = emptyMap(),
    val busyLabel: String? = null,
    val lastActionResult: String? = null,
    val logs: List<String> = emptyList()
)
