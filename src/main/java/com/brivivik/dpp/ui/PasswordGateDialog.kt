/*
 * Shows a modal password prompt over a dimmed full-screen layer and takes up to 12 digits from an
 * on-screen keypad. PasswordGateDialog holds the typed text and the error message as remembered
 * state. PasswordNumberPad and PasswordPadButton hold no state; they only report digit, delete and
 * clear taps through callbacks, and those callbacks edit that state. Confirm passes the text to
 * the caller's verifyPassword: true empties the field and calls onVerified, false stores the
 * wrong-password message. Neither cancel nor a successful check hides the composable, so the
 * caller decides when it leaves the screen.
 */
package com.brivivik.dpp.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors

/**
 * 全屏蒙层上的密码弹窗，使用自绘数字键盘输入（触摸不依赖 IME）。
 */
@Composable
fun PasswordGateDialog(
    showNavigationBar: Boolean,
    onDismiss: () -> Unit,
    onVerified: () -> Unit,
    verifyPassword: (String) -> Boolean
) {
    val strings = dppStrings()
    // The cast gives null when the context is not a ComponentActivity. In that case the immersive
    // reapply below is skipped both on entry and on dispose.
    val activity = LocalContext.current as? ComponentActivity

    var password by remember { mutableStateOf("") }
    // Null means no error. A non-null value turns the field border orange and shows a message
    // line. Every accepted keypad edit resets it to null.
    var error by remember { mutableStateOf<String?>(null) }

    // The mask is keyed on password, so it is rebuilt only when the text changes, with one dot per
    // character ("123" gives "•••"). An empty result falls back to the dashed placeholder, which
    // is drawn in the muted colour.
    val hiddenDots = remember(password) {
        buildString {
            repeat(password.length) { append("•") }
        }
    }.ifEmpty { "------" }

    // 进入 / 离开弹窗时都重新应用一次沉浸式设置。
    DisposableEffect(activity, showNavigationBar) {
        activity?.let { DppSystemUi.reapplyImmersiveIfNeeded(it, showNavigationBar) }
        onDispose {
            activity?.let { DppSystemUi.reapplyImmersiveIfNeeded(it, showNavigationBar) }
        }
    }

    // This local function reads the current state when it is called. An empty password is still
    // passed to verifyPassword. On failure the typed text is kept so it can be edited. On success
    // it is cleared before onVerified runs.
    fun tryConfirm() {
        if (verifyPassword(password)) {
            password = ""
            onVerified()
        } else {
            error = strings.passwordWrong
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            // 纯 Compose 全屏蒙层：挡住底下可点区域与手势。
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { /* 吞触，不向下传递 */ },
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth fixes the width at 55% of the screen, wrapContentWidth lets the content be
        // narrower than that, and widthIn caps it. On a 1000dp screen, 550dp is capped to 420dp;
        // on a 600dp screen the limit stays 330dp.
        Column(
            Modifier
                .fillMaxWidth(0.55f)
                .wrapContentWidth()
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(DppColors.stoneSoft.copy(alpha = 0.98f))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(strings.passwordTitle, color = DppColors.cream, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                hiddenDots,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DppColors.stone)
                    .border(
                        1.dp,
                        if (error != null) DppColors.orange else DppColors.creamMuted.copy(alpha = 0.35f),
                        RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 12.dp),
                color = if (password.isEmpty()) DppColors.creamMuted else DppColors.cream,
                fontSize = 26.sp,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center
            )
            // error is a delegated var, so Kotlin cannot smart-cast it to non-null here. orEmpty()
            // supplies the String that Text needs.
            if (error != null) {
                Text(error.orEmpty(), color = DppColors.orange, fontSize = 12.sp)
            }
            // 取消/确认按钮在上，数字键盘在下。
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DppColors.stone)
                ) {
                    Text(strings.cancel, color = DppColors.cream, fontWeight = FontWeight.SemiBold)
                }
                // This runs the check even when nothing has been typed.
                Button(
                    onClick = { tryConfirm() },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DppColors.orange)
                ) {
                    Text(strings.confirm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(2.dp))
            // A 13th digit is ignored, and the current error stays shown. Delete on an empty field
            // does nothing. Clear always resets both the text and the error.
            PasswordNumberPad(
                onDigit = { if (password.length < 12) { password += it; error = null } },
                onDelete = { if (password.isNotEmpty()) { password = password.dropLast(1); error = null } },
                onClear = { password = ""; error = null }
            )
        }
    }
}

/**
 * Lays out keys 1–9 in three rows, then a row of clear, 0 and delete. weight(1f) splits each row
 * into equal thirds of its width after two 6dp gaps. The same 6dp is also used as the vertical gap
 * between rows. The pad only reports taps; the length limit and error reset live in the caller's
 * callbacks.
 */
@Composable
private fun PasswordNumberPad(
    onDigit: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit
) {
    val hGap = 6.dp
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9")
    )
    Column(
        Modifier,
        verticalArrangement = Arrangement.spacedBy(hGap),
        horizontalAlignment = Alignment.Start
    ) {
        for (row in rows) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(hGap),
                verticalAlignment = Alignment.Top
            ) {
                // A Kotlin for-loop variable is a fresh val on each pass, so each key's lambda
                // captures its own digit.
                for (d in row) {
                    PasswordPadButton(
                        text = d,
                        onClick = { onDigit(d) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(hGap),
            verticalAlignment = Alignment.Top
        ) {
            // The two word keys use 14sp instead of the 18sp default so they fit inside a third of
            // the row.
            PasswordPadButton(
                text = "清除",
                onClick = onClear,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp
            )
            PasswordPadButton(
                text = "0",
                onClick = { onDigit("0") },
                modifier = Modifier.weight(1f)
            )
            PasswordPadButton(
                text = "刪除",
                onClick = onDelete,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Every key has a fixed 48dp height and only 4dp of horizontal padding. Its label is forced onto
 * one unwrapped line and clipped, so a label too wide for the key is cut off rather than making
 * the button taller.
 */
@Composable
private fun PasswordPadButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 18.sp
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = DppColors.stone),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
    ) {
        Text(
            text = text,
            color = DppColors.cream,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Clip,
            maxLines = 1,
            softWrap = false
        )
    }
}
