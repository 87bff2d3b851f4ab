/*
 * Hosts the app's single Compose screen and keeps the system bars, serial connection and
 * keep-alive service in line with the stored settings. onCreate reads the preferences, sets the
 * serial manager's simulation flag and publishes the manager through DppSerialHolder before
 * building the UI. The showSystemNavigationBar preference drives the back handling, key
 * consumption and each applyKioskSystemUi call, which re-runs on resume, focus gain, key release
 * and bar changes from the UI or the remote bridge. Resume and pause are forwarded to the watchdog
 * and foreground guard, and onDestroy closes the manager this activity created.
 */
package com.brivivik.dpp

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.DppForegroundGuard
import com.brivivik.dpp.hardware.DppUiWatchdog
import com.brivivik.dpp.hardware.dpp.DppSerialHolder
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.net.DppRemoteUiBridge
import com.brivivik.dpp.ui.DppRoot
import com.brivivik.dpp.ui.DppSystemUi
import com.brivivik.dpp.ui.theme.DppTheme

class MainActivity : ComponentActivity() {

    private lateinit var preferences: DppPreferences
    /**
     * Created with the activity, so each activity instance owns its own manager, which onDestroy
     * closes.
     */
    private val serialManager = DppSerialManager()

    /** Android 13+: result of the notification permission request; the keep-alive service starts either way. */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            if (::preferences.isInitialized) {
                // The isInitialized check keeps this callback from throwing if it ever runs while
                // preferences is still unassigned.
                preferences.notificationPermPromptedOnce = true
            }
            KeepAliveService.start(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the application's shared preferences instance, and falls back to a new one only if
        // the application is not a DppApp.
        preferences = (application as? DppApp)?.preferences ?: DppPreferences(applicationContext)
        (application as? DppApp)?.ensureHeartbeatRunning()
        if (preferences.showSystemNavigationBar) {
            // Runs only when the bar setting is on at creation; toggling the setting later does
            // not repeat or undo this call.
            enableEdgeToEdge()
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The unique device id is ready before the UI is built.
        preferences.machineDeviceId
        // Before the UI is built: apply the hardware simulation mode from the settings.
        serialManager.simulationEnabled = preferences.hardwareSimulation
        // Published after the simulation flag is set, so code that reads the holder gets an
        // already configured manager.
        DppSerialHolder.manager = serialManager
        applyKioskSystemUi()
        BatteryOptimization.requestIgnoreIfNeeded(this, preferences)
        ensureKeepAliveWithNotificationPermission()
        /** Back button: system back only while the system bar is shown; disabled in kiosk mode. */
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!preferences.showSystemNavigationBar) return
                // Disabling this callback during the re-dispatch lets the next callback or the
                // default behaviour handle Back instead of looping back into this handler; it is
                // re-enabled afterwards.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
        setContent {
            DppTheme {
                // Seeded once from the preference; after that it changes only through the remote
                // bridge or onShowNavigationBarChange, and both paths also call
                // applyKioskSystemUi.
                val showBar = remember {
                    mutableStateOf(preferences.showSystemNavigationBar)
                }
                DisposableEffect(Unit) {
                    DppRemoteUiBridge.onShowNavigationBarChanged = { v ->
                        runOnUiThread {
                            showBar.value = v
                            applyKioskSystemUi()
                        }
                    }
                    onDispose {
                        // Clearing the hook on dispose stops the bridge from writing into a
                        // composition that no longer exists.
                        DppRemoteUiBridge.onShowNavigationBarChanged = null
                    }
                }
                DppRoot(
                    preferences = preferences,
                    serial = serialManager,
                    showNavigationBar = showBar.value,
                    onShowNavigationBarChange = { v ->
                        preferences.showSystemNavigationBar = v
                        showBar.value = v
                        applyKioskSystemUi()
                    },
                    onExitApp = {
                        DppSystemUi.releaseForExit(this@MainActivity)
                        finishAffinity()
                    }
                )
            }
        }
    }

    /**
     * Starts the keep-alive service; on Android 13+ without the notification permission, it is asked for only once.
     */
    private fun ensureKeepAliveWithNotificationPermission() {
        // Below Android 13 there is no runtime notification permission, so the service starts
        // straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            KeepAliveService.start(this)
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            KeepAliveService.start(this)
            return
        }
        if (preferences.notificationPermPromptedOnce) {
            KeepAliveService.start(this)
            return
        }
        // Marked before launching, so a recreated activity does not prompt again; the launcher
        // callback then starts the service.
        preferences.notificationPermPromptedOnce = true
        notificationPermissionLauncher.launch(
            android.Manifest.permission.POST_NOTIFICATIONS
        )
    }

    override fun onResume() {
        super.onResume()
        DppUiWatchdog.onActivityResumed()
        DppForegroundGuard.onActivityResumed()
        (application as? DppApp)?.ensureHeartbeatRunning()
        if (!::preferences.isInitialized) return
        applyKioskSystemUi()
        // Back in the foreground: re-apply the kiosk bars after two short delays.
        if (!preferences.showSystemNavigationBar) {
            // Two delayed passes, at 400 ms and 1000 ms, re-apply the bars; each one checks
            // isFinishing and the setting again, since either may change during the delay.
            window.decorView.postDelayed(
                {
                    if (!isFinishing && !preferences.showSystemNavigationBar) {
                        applyKioskSystemUi()
                    }
                },
                400L,
            )
            window.decorView.postDelayed(
                {
                    if (!isFinishing && !preferences.showSystemNavigationBar) {
                        applyKioskSystemUi()
                    }
                },
                1000L,
            )
        }
        KeepAliveService.start(this)
    }

    override fun onPause() {
        // The watchdog and guard are notified before super.onPause, while onResume notifies them
        // after super.onResume.
        DppUiWatchdog.onActivityPaused()
        DppForegroundGuard.onActivityPaused()
        super.onPause()
    }

    /**
     * After focus returns (e.g. once a dialog is gone), apply kiosk mode again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && ::preferences.isInitialized) {
            applyKioskSystemUi()
        }
    }

    /**
     * In kiosk mode (showSystemNavigationBar off) the Back and Recents keys are consumed, and
     * kiosk mode is applied again when the key is released.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (::preferences.isInitialized && !preferences.showSystemNavigationBar) {
            // Both the down and the up event are consumed, but only ACTION_UP re-applies the bars,
            // so each key press triggers exactly one apply.
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_APP_SWITCH -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        applyKioskSystemUi()
                    }
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Another activity instance may already have installed its own manager in the holder; the
        // identity check avoids clearing that one.
        if (DppSerialHolder.manager === serialManager) {
            DppSerialHolder.manager = null
        }
        serialManager.close()
        super.onDestroy()
    }

    private fun applyKioskSystemUi() {
        // Needs preferences to be assigned; callers outside onCreate and the composition check
        // isInitialized before calling this.
        DppSystemUi.apply(this, preferences.showSystemNavigationBar)
    }
}
