package com.brivivik.dpp.testing

import android.os.Looper
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.hardware.DppUiWatchdog
import com.brivivik.dpp.net.NetTests
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Robolectric never ends an Application: before each test sets up its own, stop the loops the last
 * test's DppApp started (heartbeat, MQTT, keep-alive), so they don't act on the shared holders and
 * stand-ins during later tests. Robolectric also empties the main looper between tests, which
 * ends the UI watchdog's ping chain: restart it as an activity resume would, or a test without an
 * activity that runs the looper past 12 s would look like a frozen UI. The watchdog's last resort,
 * DeviceReboot.restartApp, ends the JVM (Runtime.exit): it stays switched off (its `restarting`
 * latch set) except in the watchdog's own test, which opens the latch.
 */
class StopPreviousApp : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (Looper.getMainLooper() != null) {
            (DppUiWatchdog::class.java.getDeclaredField("restarting").apply { isAccessible = true }
                .get(null) as AtomicBoolean).set(true)
        }
        val previous = RuntimeEnvironment.application as? DppApp ?: return
        NetTests.stopApp(previous)
        DppUiWatchdog.onActivityResumed()
    }
}
