/*
 * Switches the activity window between a full-screen kiosk state and a normal state with the
 * system bars shown. apply chooses the state from showNavigationBar. The hidden state hides the
 * bars through both the insets controller and the legacy systemUiVisibility flags, installs
 * decor-view listeners that hide them again when they reappear, and then tries lock task. The
 * visible state stops lock task, shows the bars and removes those listeners. releaseForExit always
 * restores the visible state, while reapplyImmersiveIfNeeded repeats only the hidden-state steps.
 */
package com.brivivik.dpp.ui

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object DppSystemUi {
    fun apply(activity: ComponentActivity, showNavigationBar: Boolean) {
        val window = activity.window
        val decorView = window.decorView
        // Passing true keeps content inside the visible bars; false lets the layout extend under
        // the hidden bars.
        WindowCompat.setDecorFitsSystemWindows(window, showNavigationBar)
        val controller = WindowInsetsControllerCompat(window, decorView)
        // The keep-screen-on flag is added in both modes, so the display stays awake either way.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (showNavigationBar) {
            // Lock task is stopped before the bars are shown, so the task is not left pinned or
            // locked while the bars are visible.
            stopLockTaskSafe(activity)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
            // Without this step, the listeners installed by enterImmersive would hide the bars
            // again as soon as they appeared.
            clearImmersive(window, decorView)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            enterImmersive(window, decorView, controller)
            // Lock task is requested only after the bars are hidden. Its outcome depends on the
            // device-policy check in startLockTaskSafe.
            startLockTaskSafe(activity)
        }
    }

    /**
     * Lock task is stopped first, then every immersive flag and listener is cleared, whatever mode
     * was active before.
     */
    fun releaseForExit(activity: ComponentActivity) {
        stopLockTaskSafe(activity)
        val window = activity.window
        val decorView = window.decorView
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        clearImmersive(window, decorView)
        WindowInsetsControllerCompat(window, decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Re-asserts immersive mode and lock task when the navigation bar is hidden, without clearing listeners.
     */
    fun reapplyImmersiveIfNeeded(activity: ComponentActivity, showNavigationBar: Boolean) {
        // Returns early in visible-bar mode, so this call can never hide the bars there.
        if (showNavigationBar) return
        val window = activity.window
        val decorView = window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        enterImmersive(window, decorView, controller)
        startLockTaskSafe(activity)
    }

    /**
     * Reads the current lock task state; callers compare it with LOCK_TASK_MODE_NONE and
     * LOCK_TASK_MODE_PINNED.
     */
    @Suppress("DEPRECATION")
    private fun lockTaskState(am: ActivityManager): Int = am.lockTaskModeState

    /**
     * Returns false when the DevicePolicyManager service is absent or the check throws, so lock
     * task is then treated as not permitted.
     */
    private fun isLockTaskWhitelisted(activity: ComponentActivity): Boolean {
        return try {
            val dpm = activity.getSystemService(DevicePolicyManager::class.java) ?: return false
            dpm.isLockTaskPermitted(activity.packageName)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Starts lock task only when the device policy permits it for this package.
     */
    @Suppress("DEPRECATION")
    private fun startLockTaskSafe(activity: ComponentActivity) {
        try {
            val am = activity.getSystemService(ActivityManager::class.java) ?: return
            val state = lockTaskState(am)
            if (!isLockTaskWhitelisted(activity)) {
                // Never start pin mode without the whitelist; leave an existing pin.
                if (state == ActivityManager.LOCK_TASK_MODE_PINNED) {
                    activity.stopLockTask()
                }
                return
            }
            // startLockTask runs only from the NONE state. For example, a permitted package that
            // is already PINNED or LOCKED makes no call.
            if (state == ActivityManager.LOCK_TASK_MODE_NONE) {
                activity.startLockTask()
            }
        } catch (_: Throwable) {
            // Lock task is optional; failures are ignored.
        }
    }

    @Suppress("DEPRECATION")
    private fun stopLockTaskSafe(activity: ComponentActivity) {
        try {
            val am = activity.getSystemService(ActivityManager::class.java) ?: return
            // Any state other than NONE, whether LOCKED or PINNED, leads to stopLockTask.
            if (lockTaskState(am) != ActivityManager.LOCK_TASK_MODE_NONE) {
                activity.stopLockTask()
            }
        } catch (_: Throwable) {}
    }

    private fun enterImmersive(window: Window, decorView: View, controller: WindowInsetsControllerCompat) {
        hideSystemBars(controller)
        setLegacyImmersiveFlags(window)
        // The legacy listener hides the bars again on every visibility change, such as a user
        // swipe.
        decorView.setOnSystemUiVisibilityChangeListener {
            hideSystemBars(controller)
            setLegacyImmersiveFlags(window)
        }
        ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, insets ->
            if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) {
                hideSystemBars(controller)
                setLegacyImmersiveFlags(window)
            }
            // The insets are still passed on to the default handling, so the view keeps receiving
            // them.
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars(controller: WindowInsetsControllerCompat) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Swiping shows the bars again temporarily; the listeners in enterImmersive then hide
        // them.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
    }

    private fun clearImmersive(window: Window, decorView: View) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        ViewCompat.setOnApplyWindowInsetsListener(decorView, null)
        decorView.setOnSystemUiVisibilityChangeListener(null)
        // Setting VISIBLE removes every legacy immersive bit that setLegacyImmersiveFlags applied.
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    @Suppress("DEPRECATION")
    private fun setLegacyImmersiveFlags(window: Window) {
        // Plain assignment replaces any other systemUiVisibility bits instead of adding to them.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
