/*
 * Builds a settings tab that lets the operator drive a simulated MCU from the screen instead of a
 * serial link. VirtualMcuSettingsTab reads one UI state object from HardwareTestViewModel and
 * sends every user action back through the view model: the switch calls setSimulationEnabled, and
 * the buttons call injectCoin, injectPassage or injectDispenseMicro. The injection buttons sit in
 * InjectSection cards as plain Buttons or InjectChip buttons, and each one is enabled only while
 * simulationEnabled is true. The pendingMicroDevice field links the dispense section together: it
 * swaps the section subtitle, highlights the section and marks the matching chip as selected.
 */
package com.brivivik.dpp.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivivik.dpp.ui.DppDeviceLabels
import com.brivivik.dpp.ui.theme.DppColors

/**
 * Holds no local state. Every value shown comes from ui, so the screen redraws whenever the view
 * model emits a new state.
 */
@Composable
fun VirtualMcuSettingsTab(viewModel: HardwareTestViewModel) {
    // collectAsStateWithLifecycle pauses collection when the lifecycle drops below started. It
    // resumes with the current value, so a hidden tab shows the latest state once it is visible
    // again.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // Keyed on Unit, so refreshPortStatus runs once each time this tab enters composition, not on
    // every recomposition. Leaving the tab and coming back runs it again.
    LaunchedEffect(Unit) { viewModel.refreshPortStatus() }

    // verticalScroll lets the stacked cards scroll when together they are taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .padding(8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(DppColors.stoneSoft.copy(alpha = 0.9f))
                .padding(20.dp),
        ) {
            Text(
                "Virtual MCU",
                color = DppColors.cream,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "不需 TTL 串口：注入投幣、球道、出貨微動。感應結果請回 Hardware 分頁查看。",
                color = DppColors.creamMuted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The label column takes weight 1f, so long status text wraps instead of pushing
                // the switch off the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (ui.simulationEnabled) "模擬已開啟" else "模擬已關閉",
                        color = DppColors.cream,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        if (ui.simulationEnabled) {
                            "使用虛擬 MCU，不連真串口"
                        } else {
                            "關閉後 Hardware 使用真機 TTL"
                        },
                        color = DppColors.creamMuted,
                        fontSize = 12.sp,
                    )
                }
                // With a method reference and no local state, the switch flips only after the view
                // model publishes a new simulationEnabled value.
                Switch(
                    checked = ui.simulationEnabled,
                    onCheckedChange = viewModel::setSimulationEnabled,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = DppColors.stone,
                        checkedTrackColor = DppColors.amber,
                        uncheckedThumbColor = DppColors.creamMuted,
                        uncheckedTrackColor = DppColors.creamMuted.copy(alpha = 0.35f),
                    ),
                )
            }
            Spacer(Modifier.height(10.dp))
            // Amber while simulation is on and muted while it is off, so the status line also
            // signals the mode.
            Text(
                ui.statusText,
                color = if (ui.simulationEnabled) DppColors.amber else DppColors.creamMuted,
                fontSize = 13.sp,
            )
            // Shown only when the view model has a result to report. A null lastActionResult skips
            // both the Text and its top padding, so no gap is left.
            ui.lastActionResult?.let {
                Text(
                    it,
                    color = DppColors.cream,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }

        // Each press injects a count of 1. The button is disabled while simulation is off, so no
        // click reaches injectCoin then.
        InjectSection("模擬投幣") {
            Button(
                onClick = { viewModel.injectCoin(1) },
                enabled = ui.simulationEnabled,
                colors = ButtonDefaults.buttonColors(containerColor = DppColors.amber),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("模擬投幣", color = DppColors.Stone) }
        }

        // Channels 1 to 5 map one-to-one onto chips. Each chip has weight 1f, so the five share
        // the row width equally.
        InjectSection("模擬球道微動 1～5") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                (1..5).forEach { ch ->
                    InjectChip(
                        title = "道$ch",
                        subtitle = "球道$ch",
                        enabled = ui.simulationEnabled,
                        onClick = { viewModel.injectPassage(ch) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // The subtitle and the highlight both follow pendingMicroDevice. With a value such as 4,
        // the subtitle names that device through DppDeviceLabels.fullCaption and turns orange and
        // semibold, and chip 4 is drawn selected. With null, the fixed hint is shown and no chip
        // is selected.
        InjectSection(
            title = "模擬出貨微動（禮品桿）",
            subtitle = ui.pendingMicroDevice?.let {
                "目前等待：${DppDeviceLabels.fullCaption(it)} — 請按對應微動"
            } ?: "出貨後按對應桿的微動才回成功（停止禮品桿）",
            highlighted = ui.pendingMicroDevice != null,
        ) {
            // Devices 3 to 8 are split into two rows of three weighted chips, so every chip in
            // this section gets a third of the row width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                (3..5).forEach { ch ->
                    InjectChip(
                        title = DppDeviceLabels.chipTitle(ch),
                        subtitle = DppDeviceLabels.rodNumberLine(ch),
                        enabled = ui.simulationEnabled,
                        onClick = { viewModel.injectDispenseMicro(ch) },
                        modifier = Modifier.weight(1f),
                        selected = ui.pendingMicroDevice == ch,
                    )
                }
            }
            // Gap between the two chip rows.
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                (6..8).forEach { ch ->
                    InjectChip(
                        title = DppDeviceLabels.chipTitle(ch),
                        subtitle = DppDeviceLabels.rodNumberLine(ch),
                        enabled = ui.simulationEnabled,
                        onClick = { viewModel.injectDispenseMicro(ch) },
                        modifier = Modifier.weight(1f),
                        selected = ui.pendingMicroDevice == ch,
                    )
                }
            }
        }

        // Repeats below the cards, in orange, why every injection button is disabled while
        // simulation is off.
        if (!ui.simulationEnabled) {
            Text(
                "請先開啟上方模擬開關，注入按鈕才會生效。",
                color = DppColors.orange,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Card wrapper shared by the three injection groups. Its internal visibility lets other code in
 * the module call it.
 */
@Composable
internal fun InjectSection(
    title: String,
    subtitle: String? = null,
    highlighted: Boolean = false,
    content: @Composable () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DppColors.stoneSoft.copy(alpha = 0.9f))
            .padding(16.dp),
    ) {
        Text(title, color = DppColors.cream, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Text returns Unit, so let yields a non-null value whenever subtitle is present, and the
        // elvis Spacer runs only when subtitle is null. Either way about 10dp separates the title
        // from the content.
        subtitle?.let {
            Text(
                it,
                color = if (highlighted) DppColors.orange else DppColors.creamMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Normal,
            )
        } ?: Spacer(Modifier.height(10.dp))
        // The caller's buttons are laid out in this Column below the title and the subtitle or
        // spacer.
        content()
    }
}

/**
 * A two-line button used for channel and device selection. Callers pass weight through modifier so
 * that chips split a row evenly.
 */
@Composable
private fun InjectChip(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    // Container, border and text colors all depend on selected. A selected chip gets an orange
    // fill and a full amber border. An unselected one gets a stone fill and an amber border at 45
    // percent alpha. The fixed 64dp height keeps chips in a row level, and the small horizontal
    // padding leaves room for labels in a narrow weighted slot.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) DppColors.orange else DppColors.stone,
            disabledContainerColor = DppColors.stone.copy(alpha = 0.5f),
        ),
        border = BorderStroke(
            1.dp,
            if (selected) DppColors.amber else DppColors.amber.copy(alpha = 0.45f),
        ),
        modifier = modifier.height(64.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The title is cream on the orange fill when selected and amber otherwise, keeping it
            // readable against either background.
            Text(
                title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = if (selected) DppColors.cream else DppColors.amber,
                textAlign = TextAlign.Center,
            )
            // The subtitle uses lighter tones than the title in both states, so the title stays
            // the main label.
            Text(
                subtitle,
                fontSize = 11.sp,
                color = if (selected) {
                    DppColors.cream.copy(alpha = 0.85f)
                } else {
                    DppColors.creamMuted
                },
                textAlign = TextAlign.Center,
            )
        }
    }
}
