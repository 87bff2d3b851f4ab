// Stands in for the Android device that hosts the app: Robolectric starts the real DppApp and
// MainActivity as the manifest declares them, with the back end, the MQTT broker and the MCU board
// of stubs/ running and the host names mapped to them, lets the app run past the splash to Home,
// saves a screenshot of the screen (Robolectric's native graphics) under the build folder, prints
// where, and ends. Run: mvn -B test -Dtest=DppHostRun (see README).
package com.brivivik.dpp.stubs

import android.graphics.Bitmap
import android.os.Looper
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.testing.StubWorld
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class DppHostRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val backend = StubWorld.backend
        StubWorld.broker().start().use {
            McuBoardStub().start().use { board ->
                val app = ApplicationProvider.getApplicationContext<DppApp>()
                app.preferences.serialPort = board.appPath
                ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                    compose.mainClock.advanceTimeBy(5_000)
                    shadowOf(Looper.getMainLooper()).idle()
                    compose.waitForIdle()
                    val out = File(StubWorld.dir.parentFile, "dpp-home.png")
                    scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(image))
                        out.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    // DppApp may send its first heartbeat before the back end starts: wait for the app's retry.
                    backend.awaitRequests(BackendStub.HEARTBEAT_PATHS.first(), timeoutMs = 15_000L)
                    println("DPP app on Home; heartbeats received: ${backend.heartbeats().size}")
                    println("Screenshot: ${out.absolutePath}")
                }
            }
        }
    }
}
