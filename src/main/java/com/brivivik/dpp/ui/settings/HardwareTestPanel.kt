package com.brivivik.dpp.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivivik.dpp.ui.DppDeviceLabels
import com.brivivik.dpp.ui.theme.DppColors

import kotlinx.coroutines.delay

/**
 * Hardware tab: the serial port and its baud rate, connect/disconnect, the start valve, a dispense
 * on devices 1 to 8, and the counters and log that [HardwareTestViewModel] keeps from the frames.
 */
@Composable
fun HardwareTestPanel(model: HardwareTestViewModel) {
    val ui by model.ui.collectAsStateWithLifecycle()
    // Runs each time the tab is opened again, as on the Virtual MCU tab.
    LaunchedEffect(Unit) { model.refreshPortStatus() }

    // The baud field keeps its own text so it can be empty while typing; only a positive number
    // is stored.
    var baudText by remember(ui.baudRate) { mutableStateOf(ui.baudRate.toString()) }
    var quantityText by remember { mutableStateOf("1") }
    val quantity = quantityText.toIntOrNull()?.coerceIn(1, 255) ?: 1
    val idle = ui.busyLabel == null

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = DppColors.Cream,
        unfocusedTextColor = DppColors.Cream,
        cursorColor = DppColors.Amber,
        focusedBorderColor = DppColors.Orange,
        unfocusedBorderColor = DppColors.CreamMuted.copy(alpha = 0.4f),
        focusedLabelColor = DppColors.Amber,
        unfocusedLabelColor = DppColors.CreamMuted,
    )

    Column(
        Modifier
            .fillMaxSize()
            .padding(8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        InjectSection(
            title = "Hardware",
            subtitle = if (ui.simulationEnabled) "模擬模式：使用虛擬 MCU（於 Virtual MCU 分頁注入）" else "TTL 串口直連 MCU",
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = ui.portPath,
                    onValueChange = model::updatePort,
                    modifier = Modifier.weight(2f),
                    label = { Text("串口") },
                    singleLine = true,
                    colors = fieldColors,
                )
                OutlinedTextField(
                    value = baudText,
                    onValueChange = {
                        baudText = it.filter { c -> c.isDigit() }.take(7)
                        baudText.toIntOrNull()?.takeIf { b -> b > 0 }?.let(model::updateBaud)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Baud") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = fieldColors,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = model::connect,
                    enabled = !ui.portOpen,
                    colors = ButtonDefaults.buttonColors(containerColor = DppColors.Orange),
                    modifier = Modifier.weight(1f),
                ) { Text("連線", fontWeight = FontWeight.Bold) }
                Button(
                    onClick = model::disconnect,
                    enabled = ui.portOpen,
                    colors = ButtonDefaults.buttonColors(containerColor = DppColors.Stone),
                    border = BorderStroke(1.dp, DppColors.Amber.copy(alpha = 0.45f)),
                    modifier = Modifier.weight(1f),
                ) { Text("斷線", fontWeight = FontWeight.Bold) }
                Button(
                    onClick = model::refreshPortStatus,
                    colors = ButtonDefaults.buttonColors(containerColor = DppColors.Stone),
                    border = BorderStroke(1.dp, DppColors.Amber.copy(alpha = 0.45f)),
                    modifier = Modifier.weight(1f),
                ) { Text("重新整理", fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                ui.statusText,
                color = if (ui.portOpen) DppColors.Amber else DppColors.CreamMuted,
                fontSize = 13.sp,
            )
            ui.busyLabel?.let { Text(it, color = DppColors.Orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            ui.lastActionResult?.let {
                Text(it, color = DppColors.Cream, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }

        InjectSection(title = "電磁閥開局", subtitle = "送出開局指令（0x02）") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = model::fireStartValve,
                    enabled = idle,
                    colors = ButtonDefaults.buttonColors(containerColor = DppColors.Amber),
                    modifier = Modifier.weight(1f),
                ) { Text("電磁閥開局", color = DppColors.Stone) }
                CounterCell(
                    title = "已送出",
                    value = "${ui.valveTxCount}",
                    flashToken = ui.valveFlashToken,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Devices 1 to 8 in two rows of four; each chip sends a dispense and waits for the reply,
        // and shows that device's success count.
        InjectSection(
            title = "出貨測試（設備 1～8）",
            subtitle = ui.pendingMicroDevice?.let {
                "目前等待：${DppDeviceLabels.fullCaption(it)} 的出貨微動"
            } ?: "按設備出貨並等待 MCU 回報（卡機 1～2／禮品桿 3～8）",
            highlighted = ui.pendingMicroDevice != null,
        ) {
            OutlinedTextField(
                value = quantityText,
                onValueChange = { quantityText = it.filter { c -> c.isDigit() }.take(3) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("數量") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = fieldColors,
            )
            Spacer(Modifier.height(8.dp))
            for (row in listOf(1..4, 5..8)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { device ->
                        DispenseChip(
                            title = DppDeviceLabels.chipTitle(device),
                            subtitle = "${DppDeviceLabels.rodNumberLine(device)} · 成功 ${ui.dispenseOkCounts.getOrElse(device - 1) { 0 }}",
                            enabled = idle,
                            flashToken = ui.dispenseFlash[device] ?: 0L,
                            selected = ui.pendingMicroDevice == device,
                            onClick = { model.fireDispense(device, quantity) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }

        InjectSection(title = "感應計數", subtitle = "投幣、球道 1～5、出貨微動 3～8") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CounterCell(
                    title = "投幣累計",
                    value = "${ui.coinTotal}",
                    flashToken = ui.coinFlashToken,
                    modifier = Modifier.weight(1f),
                )
                CounterCell(
                    title = "最近一次",
                    value = "+${ui.lastCoinAmount}",
                    flashToken = ui.coinFlashToken,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ui.passageHits.forEachIndexed { i, hits ->
                    CounterCell(
                        title = "球道${i + 1}",
                        value = "$hits",
                        flashToken = ui.passageFlash[i + 1] ?: 0L,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // microHits index 0..5 is device 3..8.
                ui.microHits.forEachIndexed { i, hits ->
                    CounterCell(
                        title = DppDeviceLabels.chipTitle(i + 3),
                        value = "$hits",
                        flashToken = ui.microFlash[i + 3] ?: 0L,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = model::clearCounters,
                colors = ButtonDefaults.buttonColors(containerColor = DppColors.Ember),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("清除計數", fontWeight = FontWeight.Bold) }
        }

        // Newest line first, as the view model keeps them.
        InjectSection(title = "通訊紀錄", subtitle = "TX／RX／ACK（最新在上，最多 40 行）") {
            if (ui.logs.isEmpty()) {
                Text("（尚無紀錄）", color = DppColors.CreamMuted, fontSize = 12.sp)
            }
            ui.logs.forEach { line ->
                Text(line, color = DppColors.CreamMuted, fontSize = 11.sp)
            }
        }
    }
}

/** True for 900 ms after each new non-zero token. */
@Composable
private fun flashLit(flashToken: Long): Boolean {
    var lit by remember(flashToken) { mutableStateOf(false) }
    LaunchedEffect(flashToken) {
        if (flashToken > 0) {
            lit = true
            delay(900)
            lit = false
        }
    }
    return lit
}

@Composable
private fun CounterCell(
    title: String,
    value: String,
    flashToken: Long,
    modifier: Modifier = Modifier,
) {
    val lit = flashLit(flashToken)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (lit) DppColors.Amber.copy(alpha = 0.45f) else DppColors.Stone)
            .border(1.dp, DppColors.Amber.copy(alpha = if (lit) 1f else 0.45f), RoundedCornerShape(12.dp))
            .padding(vertical = 8.dp, horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 11.sp, color = DppColors.CreamMuted, textAlign = TextAlign.Center)
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = DppColors.Cream, textAlign = TextAlign.Center)
    }
}

@Composable
private fun DispenseChip(
    title: String,
    subtitle: String,
    enabled: Boolean,
    flashToken: Long,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val lit = flashLit(flashToken)
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                selected -> DppColors.Orange
                lit -> DppColors.Amber.copy(alpha = 0.5f)
                else -> DppColors.Stone
            },
            disabledContainerColor = DppColors.Stone.copy(alpha = 0.5f),
        ),
        border = BorderStroke(
            1.dp,
            if (selected || lit) DppColors.Amber else DppColors.Amber.copy(alpha = 0.45f),
        ),
        modifier = modifier.height(64.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = if (selected) DppColors.Cream else DppColors.Amber,
                textAlign = TextAlign.Center,
            )
            Text(
                subtitle,
                fontSize = 11.sp,
                color = if (selected) DppColors.Cream.copy(alpha = 0.85f) else DppColors.CreamMuted,
                textAlign = TextAlign.Center,
            )
        }
    }
}
