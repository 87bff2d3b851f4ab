/*
 * Drives the Settings Wi-Fi tab of a launched MainActivity with Robolectric's Wi-Fi and
 * connectivity shadows in place of the system. Each test first sets the shadow state (connection
 * info, scan results, granted permissions) and then opens the tab through openSettingsTab. It then
 * taps the Compose UI and checks both the shown text and what reached WifiManager or the stored
 * preferences. Work the screen finishes later is awaited by polling the semantics tree with has
 * inside await.
 */
package com.brivivik.dpp.net

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.testing.openSettingsTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult

/** Settings > Wi-Fi (job 14) on Robolectric's Wi-Fi and connectivity shadows. */
@RunWith(RobolectricTestRunner::class)
class WifiSettingsTabTest {
    /**
     * Launches MainActivity before each test, so the application, and the system services read
     * from it, come from the running activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters rather than stored values, so each use reads rule.activity after the rule
     * has started the activity.
     */
    private val app get() = rule.activity.application as DppApp
    private val wm get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test fun tabShowsConnectedSsidAndOneRowPerScannedNetwork() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        connectTo("ShopNet")
        // Four results: ShopNet twice (-80 dBm and -50 dBm), the open Cafe, and one with an empty
        // SSID at -40 dBm. Only two rows are expected from them.
        shadowOf(wm).setScanResults(
            listOf(
                ShadowScanResult.newInstance("ShopNet", "aa:00", "[WPA2-PSK-CCMP]", -80, 2412),
                ShadowScanResult.newInstance("Cafe", "bb:00", "[ESS]", -65, 5180),
                ShadowScanResult.newInstance("ShopNet", "aa:01", "[WPA2-PSK-CCMP]", -50, 5200),
                ShadowScanResult.newInstance("", "cc:00", "[ESS]", -40, 2437),
            ),
        )
        rule.openSettingsTab(WIFI)
        rule.onNodeWithText("已連線").assertExists()
        rule.onNodeWithText("SSID：ShopNet").assertExists()

        // The fallback scan button may sit below the visible part of the settings, so it is
        // scrolled into view before the click.
        rule.onNodeWithText("App 內掃描（備用）").performScrollTo().performClick()
        // The scan's result is shown later than the click, so the test polls for the count line
        // instead of asserting at once.
        await { has("App 掃描：2 個熱點") }
        // The strongest of the two ShopNet access points; the hidden one is left out.
        rule.onNodeWithText("需要密碼 · 訊號強").assertExists()
        rule.onNodeWithText("-50 dBm").assertExists()
        rule.onNodeWithText("開放網路 · 訊號中").assertExists()
        rule.onNodeWithText("Cafe").assertExists()
        // The weaker ShopNet entry must not get a row of its own, which shows that duplicates
        // collapse to the strongest signal.
        rule.onNodeWithText("-80 dBm").assertDoesNotExist()
    }

    @Test fun scanWithoutLocationPermissionAsksForItInsteadOfListing() {
        connectTo("ShopNet")
        shadowOf(wm).setScanResults(listOf(ShadowScanResult.newInstance("Cafe", "bb:00", "[ESS]", -65, 5180)))
        rule.openSettingsTab(WIFI)
        rule.onNodeWithText("App 內掃描（備用）").performScrollTo().performClick()
        rule.waitForIdle()
        // Without a granted fine-location permission the button should ask for it; the shadow
        // activity records the last request.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertNotNull(asked)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        rule.onNodeWithText("Cafe").assertDoesNotExist()
        // Neither scanning label may appear, so the tab neither starts a scan nor shows one in
        // progress while the permission is missing.
        assertFalse(has("App 內掃描中…") || has("掃描中…"))
    }

    @Test fun savedSsidAndPasswordAreStoredAndConnectAsksTheSystemForThatNetwork() {
        rule.openSettingsTab(WIFI)
        // Finds the text field by its SSID label. The padded value checks that the saved SSID is
        // trimmed to CafeNet.
        rule.onNode(hasSetTextAction() and hasText("SSID")).performScrollTo().performTextReplacement(" CafeNet ")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("pw-1234")
        rule.onNodeWithText("儲存").performScrollTo().performClick()
        rule.onNodeWithText("已儲存 SSID／密碼（供自動重連／A133）").assertExists()
        assertEquals("CafeNet", app.preferences.wifiSsid)
        assertEquals("pw-1234", app.preferences.wifiPassword)
        assertEquals(2, app.preferences.wifiPwdType)

        // Connecting goes through WifiManager in the app; the tab's status line confirms the
        // request was sent before the configured networks are read.
        rule.onNodeWithText("App 連線").performScrollTo().performClick()
        await { has("已送出連線「CafeNet」") }
        // DppApp's keep-alive loop may ask for the saved network too, hence last.
        val conf = wm.configuredNetworks.last { it.SSID == "\"CafeNet\"" }
        // WifiConfiguration keeps ASCII SSIDs and pre-shared keys wrapped in double quotes, so the
        // expected values carry them.
        assertEquals("\"pw-1234\"", conf.preSharedKey)
        assertTrue(shadowOf(wm).isNetworkEnabled(conf.networkId))
    }

    @Test fun radioSwitchTurnsWifiOffAndOn() {
        app.preferences.wifiSsid = "ShopNet"
        connectTo("ShopNet")
        rule.openSettingsTab(WIFI)
        rule.onNodeWithText("Wi\u2011Fi 射頻：ON").assertExists()
        // The tab has only this one toggleable node, and each click flips the radio; the label
        // change is awaited before WifiManager is checked.
        rule.onNode(isToggleable()).performClick()
        await { has("Wi\u2011Fi 射頻：OFF") }
        assertFalse(wm.isWifiEnabled)
        rule.onNode(isToggleable()).performClick()
        await { has("Wi\u2011Fi 射頻：ON") }
        assertTrue(wm.isWifiEnabled)
    }

    /** A validated Wi-Fi network as the active one, its WifiInfo naming [ssid]. */
    private fun connectTo(ssid: String) {
        // The shadow's WifiInfo supplies the SSID that the tab shows as connected.
        shadowOf(wm).setConnectionInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build())
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED,
            ),
        )
        // Capabilities are set on cm.activeNetwork, so the active network reports Wi-Fi transport
        // with internet and validated.
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build(),
        )
    }

    /**
     * Returns a Boolean instead of asserting, so it works both inside await polling and inside
     * assertFalse.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 10 000 ms and throws if done never becomes true.
     */
    private fun await(done: () -> Boolean) = rule.waitUntil(10_000, done)

    private companion object {
        // The tab title uses a non-breaking hyphen (U+2011), so a plain hyphen would find no tab.
        const val WIFI = "Wi\u2011Fi"
    }
}
