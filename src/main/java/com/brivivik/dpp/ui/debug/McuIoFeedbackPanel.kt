/*
 * Shows a live debug view of serial traffic between the app and the MCU. A listener registered on
 * DppSerialManager reacts to start and dispense frames and writes the results into remembered
 * Compose state on the main looper. That state drives one status chip and eight device chips, and
 * each chip flashes for 900 ms whenever the timestamp passed to it changes. Per-device flash
 * timestamps are kept in a map, and devices that ever replied with a non-zero result are kept in a
 * set. The listener exists only while the panel is composed, and is removed on dispose or when the
 * serial instance changes.
 */
package com.brivivik.dpp.ui.debug

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.DppDeviceLabels
import com.brivivik.dpp.ui.theme.DppColors
import kotlinx.coroutines.delay

/**
 * MCU 輸出反饋面板：
 * - 出貨時 APK → MCU 發送 `cmd=0x03` TX。
 * - MCU → APK 回 `cmd=0x03` RX（帶設備回覆碼）。
 * - 本面板以「閃燈 + 設備狀態」即時呈現哪個設備被打中、有沒有出貨成功。
 */
@Composable
fun McuIoFeedbackPanel(serial: DppSerialManager, modifier: Modifier = Modifier) {
    // Timestamp of the last start frame in either direction. FlashChip uses it as a key, so each
    // new value replays the flash, while the initial 0 keeps the chip dark.
    val lastFlashMs = remember { mutableLongStateOf(0L) }
    val status = remember { mutableStateOf("電磁閥待命") }
    // 每個設備最後一次命中的時間戳（用來閃燈）
    val dispenseTimes = remember { mutableStateOf<Map<Int, Long>>(emptyMap()) }
    // 曾回覆出貨成功的設備
    val resultSet = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val log = remember { mutableStateOf("等待 MCU 信號…") }
    // Copy of serial.pendingSimDispenseDevice, refreshed only when a dispense frame for devices
    // 1..8 arrives, so it can lag the manager between frames. Null hides the waiting line and
    // every chip's orange state.
    val pending = remember { mutableStateOf<Int?>(null) }

    // The listener posts each frame to this main-looper Handler, so the state updates run on the
    // main thread whichever thread the serial manager calls back on.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Keyed on serial, so a new manager instance removes the listener from the old one and
    // registers a fresh one. The same lambda instance is passed to both addListener and
    // removeListener.
    DisposableEffect(serial) {
        val listener = { frame: DppFrame, dir: String, _: String ->
            handler.post {
                when {
                    // Start frames only update the status chip and the log text; they leave the
                    // device chips and pending untouched.
                    dir == "TX" && frame.cmd == DppProtocol.CMD_START -> {
                        lastFlashMs.longValue = System.currentTimeMillis()
                        status.value = "電磁閥 TX 開局"
                        log.value = "TX 電磁閥開局 (0x02)"
                    }
                    dir == "RX" && frame.cmd == DppProtocol.CMD_START -> {
                        lastFlashMs.longValue = System.currentTimeMillis()
                        status.value = "電磁閥 MCU 回覆"
                        log.value = "RX 開局回覆"
                    }
                    dir == "TX" && frame.cmd == DppProtocol.CMD_DISPENSE -> {
                        // Only the first payload byte is read, masked with 0xFF so it is unsigned.
                        // A byte 0xFF becomes 255, falls outside 1..8, and the frame changes
                        // nothing, not even pending; an empty payload is ignored the same way.
                        frame.data.getOrNull(0)?.let { b ->
                            val dev = b.toInt() and 0xFF
                            if (dev in 1..8) {
                                dispenseTimes.value = dispenseTimes.value + (dev to System.currentTimeMillis())
                                log.value = "TX 出貨 設備$dev"
                                pending.value = serial.pendingSimDispenseDevice
                            }
                        }
                    }
                    dir == "RX" && frame.cmd == DppProtocol.CMD_DISPENSE -> {
                        // An RX dispense frame with no payload is dropped entirely, while a
                        // missing second byte counts as result 0 and is logged as a failure.
                        // Example: payload 05 02 gives device 5 and result 2, a flash on chip 5,
                        // entry 5 in resultSet, and the log 'RX 出貨成功 設備5 ×2'.
                        val dev = frame.data.getOrNull(0)?.toInt()?.and(0xFF) ?: return@post
                        val result = frame.data.getOrNull(1)?.toInt()?.and(0xFF) ?: 0
                        if (dev in 1..8) {
                            dispenseTimes.value = dispenseTimes.value + (dev to System.currentTimeMillis())
                            if (result != 0) {
                                // Nothing in this file removes entries, so a device stays marked
                                // OK for the life of the composition even after a later failed
                                // reply.
                                resultSet.value = resultSet.value + dev
                                log.value = "RX 出貨成功 設備$dev ×$result"
                            } else {
                                log.value = "RX 出貨失敗 設備$dev"
                            }
                            pending.value = serial.pendingSimDispenseDevice
                        }
                    }
                }
            }
            Unit
        }
        serial.addListener(listener)
        onDispose { serial.removeListener(listener) }
    }

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            // 吞掉點擊，不顯示漣漪
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { }
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "MCU 輸出反饋",
            color = DppColors.amber,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Text(log.value, color = DppColors.creamMuted, fontSize = 11.sp)
        pending.value?.let { dev ->
            Text(
                "等待出貨微動：${DppDeviceLabels.fullCaption(dev)}",
                color = DppColors.orange,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(8.dp))

        // Receives the start-frame timestamp as its flash token, so TX and RX start frames both
        // relight it.
        FlashChip(
            text = status.value,
            flashToken = lastFlashMs.longValue,
            color = DppColors.orange,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))

        // 8 個設備燈
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Modifier.weight(1f) on each chip splits the row width equally among four devices. A
            // device with no map entry gets token 0, which DeviceChip treats as never flashed.
            for (dev in 1..4) {
                DeviceChip(
                    device = dev,
                    flashToken = dispenseTimes.value[dev] ?: 0L,
                    succeeded = dev in resultSet.value,
                    awaitingJog = pending.value == dev,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (dev in 5..8) {
                DeviceChip(
                    device = dev,
                    flashToken = dispenseTimes.value[dev] ?: 0L,
                    succeeded = dev in resultSet.value,
                    awaitingJog = pending.value == dev,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Lights for 900 ms each time flashToken changes to a positive value. remember(flashToken) creates
 * fresh unlit state for the new token, and the LaunchedEffect keyed on the same value cancels any
 * running delay and starts a new one. Two events with the same millisecond timestamp give no
 * second flash because the key does not change.
 */
@Composable
private fun FlashChip(
    text: String,
    flashToken: Long,
    color: Color,
    modifier: Modifier = Modifier
) {
    val lit = remember(flashToken) { mutableStateOf(false) }
    LaunchedEffect(flashToken) {
        if (flashToken > 0) {
            lit.value = true
            delay(900)
            lit.value = false
        }
    }
    // The background fades over 160 ms both on and off, while the dot on its left switches colour
    // at once.
    val flashBg = animateColorAsState(
        targetValue = if (lit.value) color.copy(alpha = 0.55f) else Color.Black.copy(alpha = 0.25f),
        animationSpec = tween(160),
        label = "flashBg"
    )
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(flashBg.value)
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(if (lit.value) color else DppColors.creamMuted.copy(alpha = 0.4f))
        )
        Spacer(Modifier.width(8.dp))
        Text(text, color = DppColors.cream, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Uses the same flash mechanism as FlashChip, plus extra states chosen by priority: awaiting the
 * jog beats a live flash, which beats a past success, which beats idle.
 */
@Composable
private fun DeviceChip(
    device: Int,
    flashToken: Long,
    succeeded: Boolean,
    awaitingJog: Boolean,
    modifier: Modifier = Modifier
) {
    val lit = remember(flashToken) { mutableStateOf(false) }
    LaunchedEffect(flashToken) {
        if (flashToken > 0) {
            lit.value = true
            delay(900)
            lit.value = false
        }
    }

    // Example: device 3 succeeded earlier and is now pending, so its border and fill are orange
    // and its caption reads 等微動. Once pending moves away, it returns to the dim amber success look
    // with OK.
    val border = animateColorAsState(
        targetValue = when {
            awaitingJog -> DppColors.orange
            lit.value -> DppColors.amber
            succeeded -> DppColors.amber.copy(alpha = 0.6f)
            else -> DppColors.creamMuted.copy(alpha = 0.25f)
        },
        label = "devBorder"
    )
    val bg = animateColorAsState(
        targetValue = when {
            awaitingJog -> DppColors.orange.copy(alpha = 0.45f)
            lit.value -> DppColors.amber.copy(alpha = 0.5f)
            succeeded -> DppColors.amber.copy(alpha = 0.2f)
            else -> Color.Black.copy(alpha = 0.28f)
        },
        label = "devFill"
    )

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg.value)
            .border(2.dp, border.value, RoundedCornerShape(10.dp))
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            DppDeviceLabels.chipTitle(device),
            color = DppColors.cream,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = when {
                awaitingJog -> "等微動"
                succeeded -> "OK"
                else -> DppDeviceLabels.rodNumberLine(device)
            },
            color = DppColors.creamMuted,
            fontSize = 10.sp
        )
    }
}
