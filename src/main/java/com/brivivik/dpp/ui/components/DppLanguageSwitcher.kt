package com.brivivik.dpp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.theme.DppColors

private val SwitcherShape = RoundedCornerShape(999.dp)

/**
 * Each language's name as its own readers write it, so a player can find theirs whatever
 * language is showing.
 */
private fun DppLocale.switcherLabel(): String =
    when (this) {
        DppLocale.ZH_TW -> "繁中"
        DppLocale.ZH_CN -> "简中"
        DppLocale.EN -> "EN"
    }

/**
 * A pill with one choice per [DppLocale]. The current [locale] is filled orange; a tap on any
 * choice calls [onLocaleChange] with that choice's locale.
 */
@Composable
fun DppLanguageSwitcher(
    locale: DppLocale,
    onLocaleChange: (DppLocale) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(SwitcherShape)
            .background(DppColors.Stone.copy(alpha = 0.55f))
            .border(width = 1.dp, color = DppColors.CreamMuted.copy(alpha = 0.35f), shape = SwitcherShape)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DppLocale.entries.forEach { choice ->
            val isCurrent = choice == locale
            Text(
                text = choice.switcherLabel(),
                modifier = Modifier
                    .clip(SwitcherShape)
                    .background(if (isCurrent) DppColors.Orange else Color.Transparent)
                    .semantics { selected = isCurrent }
                    .clickable(role = Role.Button) { onLocaleChange(choice) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (isCurrent) DppColors.Cream else DppColors.CreamMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
    }
}
