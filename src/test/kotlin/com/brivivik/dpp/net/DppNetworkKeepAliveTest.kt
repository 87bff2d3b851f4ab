package com.brivivik.dpp.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.hardware.WifiAutoConnect
import java.util.concurrent.atomic.AtomicLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The keep-alive loop's Wi-Fi heal (job 21 with job 14's saved SSID), on the Wi-Fi shadows. */
@RunWith(RobolectricTestRunner::class)
class DppNetworkKeepAliveTest {
    private val app = RuntimeEnvironment.getApplication() as DppApp
    private val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before fun saveSsid() {
        app.preferences.wifiSsid = "ShopNet"
        app.preferences.wifiPassword = "pw-1234"
    }

    @Test fun tickReconnectsToSavedSsidWhenOfflineButNotAgainWithinTheThrottle() {
        shadowOf(cm).setActiveNetworkInfo(null) // no network at all
        assertFalse(DppNetworkKeepAlive.hasValidatedNetwork(app))
        // DppApp's own loop may have asked already: count from here.
        val before = wm.configuredNetworks.size

        tickWithLastAttemptAgo(Long.MAX_VALUE / 2)
        val asked = wm.configuredNetworks.single { it.networkId == before }
        assertEquals("\"ShopNet\"", asked.SSID)
        assertEquals("\"pw-1234\"", asked.preSharedKey)
        assertTrue(shadowOf(wm).isNetworkEnabled(asked.networkId))

        // The shadow brings the asked network up; here the attempt failed and the next tick of the
        // loop comes within the throttle: no second attempt.
        shadowOf(cm).setActiveNetworkInfo(null)
        DppNetworkKeepAlive.tick(app, app.preferences)
        assertEquals(before + 1, wm.configuredNetworks.size)
        // Once the last attempt is 45 s old, it tries again.
        tickWithLastAttemptAgo(46_000)
        assertEquals(before + 2, wm.configuredNetworks.size)
    }

    @Test fun tickLeavesAHealthyWifiAloneAndAdoptsItsSsid() {
        shadowOf(wm).setConnectionInfo(WifiInfo.Builder().setSsid("OtherNet".toByteArray()).build())
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED,
            ),
        )
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build(),
        )
        assertTrue(DppNetworkKeepAlive.hasValidatedNetwork(app))
        val before = wm.configuredNetworks.size

        tickWithLastAttemptAgo(Long.MAX_VALUE / 2)
        assertEquals(before, wm.configuredNetworks.size)
        assertEquals("OtherNet", app.preferences.wifiSsid)
    }

    /**
     * The throttle keeps the last attempt's wall time in an object, which earlier tests' apps
     * (their loops still run) also stamp: it is set to [ms] ago right before the tick.
     */
    private fun tickWithLastAttemptAgo(ms: Long) {
        (WifiAutoConnect::class.java.getDeclaredField("lastAttemptMs").apply { isAccessible = true }
            .get(null) as AtomicLong).set(System.currentTimeMillis() - ms)
        DppNetworkKeepAlive.tick(app, app.preferences)
    }
}
