/*
 * Draws a floating debug panel that feeds fake hardware events into DppSerialManager, so coin,
 * passage and dispense inputs can be triggered by tapping buttons. Each button only calls an
 * inject method on the serial manager. The panel reads serial.pendingSimDispenseDevice to show
 * which dispense device the simulation is waiting for. The caller decides whether the passage and
 * dispense sections appear.
 */
package com.brivivik.dpp.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.theme.DppColors

/**
 * 軟體模擬時的虛擬 MCU 面板：投幣、球道（1–5）、出貨微動開關（3–8）。
 */
@Composable
fun HardwareSimDebugOverlay(
    serial: DppSerialManager,
    showPassage: Boolean,
    showDispense: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Returning before anything is composed means the panel exists only while serial simulation is
    // on, and no empty container is left behind.
    if (!serial.simulationEnabled) return
    // This is read once per composition and drives both the dispense heading and which micro
    // button is highlighted; null means nothing is awaited.
    val pendingSim = serial.pendingSimDispenseDevice
    // The interaction source is remembered so the same instance survives recomposition of the
    // overlay.
    val overlayInteraction = remember { MutableInteractionSource() }
    // The no-op clickable with null indication consumes taps on the panel background, so they do
    // not reach the UI underneath, and shows no ripple.
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.72f))
                .clickable(interactionSource = overlayInteraction, indication = null) { }
                .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Virtual MCU", color = DppColors.amber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Each press injects exactly one coin.
        Button(
            onClick = { serial.injectCoin(1) },
            colors = ButtonDefaults.buttonColors(containerColor = DppColors.amber),
        ) { Text("投幣 +1", color = DppColors.Stone, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        // One button is drawn per lane 1 through 5, and each passes its own lane number to
        // injectPassage.
        if (showPassage) {
            Text("球道", color = DppColors.creamMuted, fontSize = 10.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                (1..5).forEach { ch ->
                    Button(
                        onClick = { serial.injectPassage(ch) },
                        colors = ButtonDefaults.buttonColors(containerColor = DppColors.orange),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    ) { Text("$ch", color = Color.Unspecified, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
        // The dispense section is hidden unless the caller asks for it. If pendingSim is 4, the
        // heading names device 4 in orange; otherwise it shows the generic 3–8 range in muted
        // cream.
        if (showDispense) {
            Text(
                text = if (pendingSim != null) "出貨微動（等設備 $pendingSim）" else "出貨微動 3–8",
                color = if (pendingSim != null) DppColors.orange else DppColors.creamMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Slots are split into two rows of three, 3–5 here and 6–8 below, with identical
            // behaviour. A button is selected only when its slot equals pendingSim, so a
            // pendingSim of 7 lights only button 7.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                (3..5).forEach { slot ->
                    MicroBtn(
                        label = "$slot",
                        selected = pendingSim == slot,
                        onClick = { serial.injectDispenseMicro(slot) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                (6..8).forEach { slot ->
                    MicroBtn(
                        label = "$slot",
                        selected = pendingSim == slot,
                        onClick = { serial.injectDispenseMicro(slot) },
                    )
                }
            }
        }
    }
}

/**
 * When selected, the button uses an amber background with stone text; otherwise it uses ember with
 * cream text.
 */
@Composable
private fun MicroBtn(label: String, selected: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (selected) DppColors.amber else DppColors.ember,
            ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            label,
            color = if (selected) DppColors.stone else DppColors.cream,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
