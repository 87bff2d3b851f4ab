package com.brivivik.dpp.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.theme.DppColors

/**
 * Tab order must match the branches of the when in the content box: index 0 is Hardware through
 * index 4 Wi‑Fi, and any other index falls to the Update tab. A title added here without its own
 * branch would show the Update content.
 */
private val TAB_TITLES = listOf("Hardware", "Virtual MCU", "Prize", "System", "Wi\u2011Fi", "Update")

/**
 * Top-level Settings screen with a header, a scrollable tab row and the selected tab's content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    preferences: DppPreferences,
    serial: DppSerialManager,
    showNavigationBar: Boolean,
    onShowNavigationBarChange: (Boolean) -> Unit,
    creditCoins: Int = 0,
    onClearCredit: () -> Unit = {},
    onClose: () -> Unit,
    onExitApp: () -> Unit
) {
    // Index into TAB_TITLES, starting on Hardware. It is held with remember, so it survives
    // recomposition but resets to 0 when the screen leaves composition or the activity is
    // recreated.
    var selectedTab by remember { mutableIntStateOf(0) }

    // viewModel returns the instance already stored in the nearest ViewModelStoreOwner and uses
    // the factory only when none exists. The Hardware and Virtual MCU tabs therefore share one
    // model that outlives tab switches, and later changes to preferences or serial do not rebuild
    // it.
    val model: HardwareTestViewModel = viewModel(factory = HardwareTestViewModel.factory(preferences, serial))

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(DppColors.Stone, DppColors.StoneSoft, DppColors.Stone)
                )
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Settings", color = DppColors.Cream, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // getOrElse returns an empty subtitle instead of throwing if selectedTab ever
                // falls outside the list; for example, index 6 gives "".
                Text(
                    text = TAB_TITLES.getOrElse(selectedTab) { "" },
                    color = DppColors.Amber, fontSize = 13.sp
                )
            }
            // The screen does no navigation itself; leaving is entirely up to the caller's
            // onClose.
            Button(
                onClick = onClose, shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DppColors.Orange)
            ) {
                Text("BACK", fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, color = DppColors.Charcoal)
            }
        }

        Spacer(Modifier.height(8.dp))

        // An edgePadding of 0 lines the first tab up with the content's left edge instead of
        // indenting it.
        ScrollableTabRow(
            selectedTabIndex = selectedTab,
            containerColor = DppColors.StoneSoft, contentColor = DppColors.Cream,
            edgePadding = 0.dp,
            indicator = { tabPositions ->
                if (selectedTab < tabPositions.size) {
                    // The size check above skips the indicator while tabPositions has no entry for
                    // selectedTab, which avoids an index-out-of-bounds error on that frame.
                    TabRowDefaults.SecondaryIndicator(
                        modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab]) },
                        color = DppColors.Orange
                    )
                }
            }
        ) {
            // Each click writes the index into selectedTab, so the subtitle, the indicator and the
            // content box all recompose from the same value.
            TAB_TITLES.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index, onClick = { selectedTab = index },
                    text = { Text(title, fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal) },
                    selectedContentColor = DppColors.Amber, unselectedContentColor = DppColors.CreamMuted
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the tab content all the height left below the header and the tab row.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the selected tab is composed, so a tab's own remembered state is dropped when
            // the user switches away. State kept in the shared model is not lost.
            when (selectedTab) {
                0 -> HardwareTestPanel(model = model)
                1 -> VirtualMcuSettingsTab(viewModel = model)
                // The coin count and reset callback pass straight through from the caller; by
                // default they are 0 and a no-op.
                2 -> PrizeSettingsTab(preferences = preferences, coinCount = creditCoins, onResetCoins = onClearCredit)
                // Navigation-bar visibility is hoisted, so this tab reports a toggle through the
                // callback and the caller supplies the new value back in.
                3 -> SystemSettingsTab(
                    preferences = preferences,
                    showNavigationBar = showNavigationBar,
                    onShowNavigationBarChange = onShowNavigationBarChange,
                    onExitApp = onExitApp
                )
                4 -> WifiSettingsTab(preferences = preferences)
                else -> UpdateSettingsTab(preferences = preferences)
            }
        }
    }
}
