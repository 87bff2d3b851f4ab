/*
 * Brings MainActivity back to the front once no activity of the app has been started for a
 * sustained period. Lifecycle callbacks count the started activities and record the last resume
 * time. A main-thread runnable, run every 5 s, reads these in tick and launches MainActivity after
 * 20 s with nothing started. The relaunching flag blocks repeated launches until a resume arrives
 * or 8 s pass. Nothing happens until start receives the Application, and the check is skipped
 * while the showSystemNavigationBar preference is on.
 */
package com.brivivik.dpp.hardware

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.data.DppPreferences
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Watches for the app having "left foreground" (no started activity, sustained)
 * and launches [MainActivity] again, unless the system navigation bar is shown.
 */
object DppForegroundGuard : Application.ActivityLifecycleCallbacks {

    private const val TAG = "DppFgGuard"
    private const val CHECK_MS = 5_000L
    private const val AWAY_MS = 20_000L

    /**
     * Started minus stopped activities, floored at zero; above zero means the app is on screen.
     */
    private val startedActivities = AtomicInteger(0)
    private val lastResumeMs = AtomicLong(0L)
    private val started = AtomicBoolean(false)
    private val relaunching = AtomicBoolean(false)
    /**
     * Set by start; until then tick returns at once.
     */
    private var appRef: Application? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val checkRunnable = object : Runnable {
        override fun run() {
            try {
                tick()
            } catch (e: Throwable) {
                Log.w(TAG, "tick: ${e.message}")
            }
            // Rescheduled even after a tick that threw, so once started the checking never stops.
            mainHandler.postDelayed(this, CHECK_MS)
        }
    }

    fun start(app: Application) {
        appRef = app
        // The timestamp is reset on every call, but registration and the check loop happen only on
        // the first.
        lastResumeMs.set(System.currentTimeMillis())
        if (!started.compareAndSet(false, true)) return
        app.registerActivityLifecycleCallbacks(this)
        mainHandler.removeCallbacks(checkRunnable)
        mainHandler.postDelayed(checkRunnable, CHECK_MS)
        Log.i(TAG, "started awayMs=$AWAY_MS")
    }

    /** Manual resume hint; lifecycle callbacks also track resumes. */
    fun onActivityResumed() {
        lastResumeMs.set(System.currentTimeMillis())
        relaunching.set(false)
    }

    fun onActivityPaused() {}

    private fun tick() {
        val app = appRef ?: return
        // An application that is not DppApp gets a fresh DppPreferences.
        val prefs = (app as? DppApp)?.preferences ?: DppPreferences(app)
        if (prefs.showSystemNavigationBar) return

        val visible = startedActivities.get() > 0
        if (visible) {
            // While visible, the timestamp is refreshed on each tick, so time away counts from the
            // last tick that saw an activity.
            lastResumeMs.set(System.currentTimeMillis())
            return
        }

        val awayMs = System.currentTimeMillis() - lastResumeMs.get()
        // Example: a tick sees the app at t=0, the app leaves at t=4 s, ticks at 5, 10 and 15 s
        // see less than 20000 ms, and the tick at t=20 s relaunches.
        if (awayMs < AWAY_MS) return
        if (!relaunching.compareAndSet(false, true)) return

        Log.w(TAG, "app away ${awayMs}ms → bring MainActivity")
        bringToFront(app)

        // If no resume follows the launch, the flag clears after 8 s and a later tick can try
        // again.
        mainHandler.postDelayed({ relaunching.set(false) }, 8_000L)
    }

    private fun bringToFront(app: Application) {
        try {
            val intent = Intent(app, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            app.startActivity(intent)
        } catch (e: Throwable) {
            Log.w(TAG, "bringToFront failed: ${e.message}")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        startedActivities.incrementAndGet()
    }

    override fun onActivityResumed(activity: Activity) {
        lastResumeMs.set(System.currentTimeMillis())
        relaunching.set(false)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // The floor keeps the count from going negative when an activity started before
        // registration is stopped.
        startedActivities.updateAndGet { v -> (v - 1).coerceAtLeast(0) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
