/*
 * Supplies a shared row label for the hardware simulation debug overlay: fixed bold 12sp text in
 * the Stone color.
 */
package com.brivivik.dpp.ui.debug

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.ui.theme.DppColors

/**
 * Keeps one stored lambda, so all callers share the same instance.
 */
object HardwareSimDebugOverlayLabels {
    /**
     * Typed as a RowScope extension, so it can fill row-content slots such as a button body.
     */
    val coinPlusOneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u6295\u5e63 +1",
            color = DppColors.Stone,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
