/*
 * Checks, through MainActivity's Compose UI, that the System tab's navigation-bar switch,
 * idle-delay field, device-id field and exit button reach preferences and the activity window.
 * Each test opens the tab with openSettingsTab and finds nodes by text or semantics. Preferences
 * are read through the activity's DppApp, and fullscreen() and navHidden() read the window flags
 * after each action.
 */
package com.brivivik.dpp.ui.settings

import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.testing.StubWorld
import com.brivivik.dpp.testing.openSettingsTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings > System (job 13) as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class SystemSettingsTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read goes through the application of the current activity.
     */
    private val prefs get() = (rule.activity.application as DppApp).preferences

    /**
     * Kotlin's infix `and` binds tighter than `!=`, so this tests the FLAG_FULLSCREEN bit alone.
     */
    private fun fullscreen() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

    @Suppress("DEPRECATION")
    private fun navHidden() = rule.activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0

    @Test fun navBarSwitchReachesMainActivitysKioskHandling() {
        rule.openSettingsTab("System")
        // The tab opens with fullscreen on and the navigation bar hidden.
        assertTrue(fullscreen() && navHidden())
        // The navigation-bar switch is taken to be the first toggleable node on the tab.
        val navSwitch = rule.onAllNodes(isToggleable()).onFirst()
        navSwitch.performClick()
        rule.onNodeWithText("Navigation bar: ON").assertExists()
        assertTrue(prefs.showSystemNavigationBar)
        // Switching on clears both flags, not just one.
        assertFalse(fullscreen() || navHidden())

        navSwitch.performClick()
        rule.onNodeWithText("Navigation bar: OFF (fullscreen)").assertExists()
        assertFalse(prefs.showSystemNavigationBar)
        assertTrue(fullscreen() && navHidden())
    }

    @Test fun idleSecondsAndDeviceIdAreStoredAndAnEmptyDeviceIdIsRefused() {
        val backend = StubWorld.backend
        rule.openSettingsTab("System")
        // The field is found by its "Seconds" label text.
        rule.onNode(hasSetTextAction() and hasText("Seconds")).performScrollTo().performTextReplacement("45")
        rule.onNodeWithText("Save idle delay").performScrollTo().performClick()
        assertEquals(45, prefs.idleAttractSeconds)

        val id = "t-settings-${System.nanoTime()}"
        val deviceId = rule.onNode(hasSetTextAction() and hasText("device_id"))
        // Spaces around the id show that the stored value is trimmed.
        deviceId.performScrollTo().performTextReplacement(" $id ")
        rule.onNodeWithText("儲存機台碼").performScrollTo().performClick()
        assertEquals(id, prefs.machineDeviceId)
        // A saved id is announced to the back end at once.
        rule.waitUntil(15_000) { backend.heartbeats(id).isNotEmpty() }

        // A cleared field fails the format rule that is shown, and the previous id stays stored.
        deviceId.performTextClearance()
        rule.onNodeWithText("儲存機台碼").performScrollTo().performClick()
        rule.onNodeWithText("格式：3～64 字元，僅 A-Z a-z 0-9 _ . : -").assertExists()
        assertEquals(id, prefs.machineDeviceId)
    }

    @Test fun exitAppFinishesTheActivity() {
        // Held before the click so the same instance is checked once it is finishing.
        val activity = rule.activity
        rule.openSettingsTab("System")
        rule.onNodeWithText("Exit App").performScrollTo().performClick()
        assertTrue(activity.isFinishing)
        // Exiting also drops the fullscreen window flag.
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }
}
