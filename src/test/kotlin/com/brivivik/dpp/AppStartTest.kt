package com.brivivik.dpp

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.brivivik.dpp.hardware.dpp.DppSerialHolder
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.DppStrings
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startReachesHomeAfterSplash() {
        val s = DppStrings.forLocale(DppLocale.ZH_TW)
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitForIdle()
        rule.onNodeWithText(s.prizeMode).assertExists()
        val flags = rule.activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertNotNull(DppSerialHolder.manager)
    }
}
