package com.brivivik.dpp.testing

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.DppStrings

/**
 * From a fresh MainActivity to one Settings tab the way an operator gets there: past the splash,
 * ten taps on Home's faint gear, the default password on the keypad, then the tab [title].
 */
fun ComposeTestRule.openSettingsTab(title: String) {
    val s = DppStrings.forLocale(DppLocale.ZH_TW)
    mainClock.advanceTimeBy(5_000)
    waitForIdle()
    val gear = onNodeWithContentDescription(s.settingsCd)
    repeat(10) { gear.performClick() }
    DppPreferences.DEFAULT_PASSWORD.forEach { onNodeWithText(it.toString()).performClick() }
    onNodeWithText(s.confirm).performClick()
    onNode(hasText(title) and isSelectable() and hasClickAction()).performScrollTo().performClick()
    waitForIdle()
}
