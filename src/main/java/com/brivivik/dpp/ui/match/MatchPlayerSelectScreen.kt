/*
 * Shows a screen where the user picks how many players, one to four, take part in a match, and
 * hands the choice to the caller through onSelectPlayers. A top row of chips either calls onBack
 * or opens a how-to overlay. Below it, a header and four equal-width tappable panels fill the
 * remaining height. The only local state is showHowto. When it is true, MatchHowtoScreen is drawn
 * over the whole screen inside the same Box, and both of that overlay's callbacks clear the flag
 * again.
 */
package com.brivivik.dpp.ui.match

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.dpp.ui.components.DppGhostChip
import com.brivivik.dpp.ui.components.DppGlassPanel
import com.brivivik.dpp.ui.components.DppHowtoChip
import com.brivivik.dpp.ui.components.DppPageHeader
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashSubtitle
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors

/**
 * The chosen count leaves this function only as an Int from 1 to 4 through onSelectPlayers; the
 * function itself changes nothing beyond the overlay flag.
 */
@Composable
fun MatchPlayerSelectScreen(
    onBack: () -> Unit,
    onSelectPlayers: (Int) -> Unit,
) {
    val strings = dppStrings()
    // remember keeps the flag only while this composable stays in composition, so a recreated
    // screen starts with the overlay hidden.
    var showHowto by remember { mutableStateOf(false) }

    // Root box holding the screen and, on top of it, the How-to overlay.
    Box(Modifier.fillMaxSize()) {
        DppScreen {
            Column(Modifier.fillMaxSize()) {
                // Ghost buttons --------------------------------------------------
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DppGhostChip(strings.backHome, onBack)
                    // Setting the flag recomposes the Box, which then adds the overlay after
                    // DppScreen.
                    DppHowtoChip(strings.howto) { showHowto = true }
                }

                // Header + 4 panel row ------------------------------------------
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 36.dp, vertical = 8.dp),
                ) {
                    DppPageHeader(
                        eyebrow = strings.matchMode,
                        title = strings.selectPlayers,
                        subtitle = strings.selectPlayersHint,
                        titleSize = 34.sp,
                    )
                    Spacer(Modifier.height(12.dp))

                    // weight(1f) gives this row whatever height the header and spacer leave, and
                    // each panel's fillMaxHeight stretches it to that height.
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The range is inclusive, so exactly four panels are drawn; each onClick
                        // lambda captures its own n, so tapping the third panel calls
                        // onSelectPlayers(3).
                        for (n in 1..4) {
                            // Only the single-player panel gets the practice label; counts 2 to 4
                            // share the match label.
                            val sublabel = if (n == 1) strings.practice else strings.match
                            DppGlassPanel(
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                baseColor = DppColors.matchGlass,
                                onClick = { onSelectPlayers(n) },
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    DppSplashTitle(
                                        text = "$n",
                                        fontSize = 56.sp,
                                        textAlign = TextAlign.Center,
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    // Kotlin's uppercase() is locale-invariant, so the label is
                                    // uppercased the same way whatever the device language.
                                    Text(
                                        sublabel.uppercase(),
                                        color = DppColors.matchLavender,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 2.sp,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // The same n feeds the large digit, this subtitle and the
                                    // click callback, so all three always agree.
                                    DppSplashSubtitle(strings.playersN(n))
                                }
                            }
                        }
                    }
                }
            }
        }

        // Because it is declared after DppScreen in the Box, the overlay draws on top; back and
        // close both only hide it.
        if (showHowto) {
            MatchHowtoScreen(
                onBack = { showHowto = false },
                onClose = { showHowto = false },
                closeLabel = strings.close,
            )
        }
    }
}
