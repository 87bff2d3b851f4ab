package com.brivivik.dpp

import android.Manifest
import android.app.Notification
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1's services: the keep-alive service and the two one-time prompts of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartServicesTest {
    private val app: DppApp = ApplicationProvider.getApplicationContext()

    /** Takes every service start asked for so far; returns how many were KeepAliveService's. */
    private fun keepAliveStarts(): Int {
        var n = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return n
            if (intent.component?.className == KeepAliveService::class.java.name) n++
        }
    }

    private fun batteryPrompts(): Int {
        var n = 0
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return n
            if (intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                assertEquals("package:${app.packageName}", intent.dataString)
                n++
            }
        }
    }

    @Test fun keepAliveRunsInForegroundOnceHoweverOftenStarted() {
        assertEquals("DppApp.onCreate starts it", 1, keepAliveStarts())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        keepAliveStarts()
        // The system creates the service once for the starts asked before it came up.
        val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        try {
            val shadow = shadowOf(service.get())
            val notification = shadow.lastForegroundNotification
            assertNotNull(notification)
            assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
            assertFalse(shadow.isForegroundStopped)
            assertEquals(FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.get().foregroundServiceType)
            repeat(3) { KeepAliveService.start(app) }
            activity.pause().resume() // onResume starts it again
            assertEquals(0, keepAliveStarts())
        } finally {
            service.destroy()
        }
        // Once it is gone, the next start brings it back.
        KeepAliveService.start(app)
        assertEquals(1, keepAliveStarts())
        activity.pause().stop().destroy()
    }

    @Test fun batteryAndNotificationPromptsAreAskedOnceAcrossLaunches() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, batteryPrompts())
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(first.get()).lastRequestedPermission?.requestedPermissions?.toList(),
        )
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, batteryPrompts())
        assertNull(shadowOf(second.get()).lastRequestedPermission)
        second.pause().stop().destroy()
    }
}
