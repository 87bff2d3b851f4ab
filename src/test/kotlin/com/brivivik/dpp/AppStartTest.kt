package com.brivivik.dpp

import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.brivivik.dpp.hardware.dpp.DppSerialHolder
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.DppStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = DppStrings.forLocale(DppLocale.ZH_TW)

    private fun passSplash() {
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitForIdle()
    }

    @Test fun startReachesHomeAfterSplash() {
        passSplash()
        rule.onNodeWithText(s.prizeMode).assertExists()
        val window = rule.activity.window
        val flags = window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Kiosk (the default, bar hidden): full screen, immersive with the navigation bar hidden.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        @Suppress("DEPRECATION")
        assertEquals(immersive, window.decorView.systemUiVisibility and immersive)
        assertNotNull(DppSerialHolder.manager)
    }

    @Test fun secondLaunchShowsTheStoredCredit() {
        passSplash()
        rule.onNodeWithText(s.coinsInsertedTitle).assertDoesNotExist()
        (rule.activity.application as DppApp).preferences.creditCoins = 7
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            passSplash()
            rule.onNodeWithText(s.coinsInsertedTitle).assertExists()
            rule.onNodeWithText("7").assertExists()
        }
    }
}
