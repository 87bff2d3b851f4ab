package com.brivivik.dpp.hardware

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * If the main thread stops responding (Looper pings), force-restart the whole process,
 * regardless of the Activity lifecycle state.
 */
object DppUiWatchdog {
    private const val TAG = "DppUiWatchdog"
    /** Interval between main-thread pings. */
    private const val PING_INTERVAL_MS = 2000L
    /** Restart when UI thread has been unresponsive this long. */
    private const val STALE_MS = 12_000L
    private const val MONITOR_INTERVAL_MS = 2000L

    private val lastPingMs = AtomicLong(0L)
    private val started = AtomicBoolean(false)
    private val restarting = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var appRef: Application? = null

    fun start(app: Application) {
        appRef = app.applicationContext as Application
        // appRef is refreshed on every call, but the ping chain and monitor thread start only on
        // the first call.
        if (!started.compareAndSet(false, true)) return
        // Seed the timestamp so the monitor measures age from start, not from zero, before the
        // first ping runs.
        lastPingMs.set(SystemClock.uptimeMillis())
        // Removing any pending ping first keeps a single self-rescheduling chain.
        mainHandler.removeCallbacks(pingRunnable)
        mainHandler.post(pingRunnable) // self-schedules with delay
        monitorThread.start()
        Log.i(TAG, "started staleMs=$STALE_MS (ping even while Activity paused)")
    }

    /** Call on Activity resume to treat UI as alive. */
    fun onActivityResumed() {
        lastPingMs.set(SystemClock.uptimeMillis())
        if (started.get()) {
            // Kick the pinger immediately when we know the UI is touching lifecycle again.
            mainHandler.removeCallbacks(pingRunnable)
            mainHandler.post(pingRunnable)
        }
    }

    fun onActivityPaused() {
        // Do NOT stop pinger — a stuck pause path must still trigger watchdog.
    }

    private val pingRunnable = object : Runnable {
        override fun run() {
            lastPingMs.set(SystemClock.uptimeMillis())
            // Runs only while the main looper handles messages, so a blocked main thread stops
            // refreshing lastPingMs.
            mainHandler.postDelayed(this, PING_INTERVAL_MS)
        }
    }

    /**
     * Runs off the main thread so it can still observe a frozen main thread; as a daemon it does
     * not keep the process alive.
     */
    private val monitorThread = Thread(
        {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(MONITOR_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                if (restarting.get()) continue
                val last = lastPingMs.get()
                // Zero means start() has not seeded a timestamp yet.
                if (last <= 0) continue
                // Uptime, the clock of the main looper's delays: a wall-clock jump or deep sleep
                // does not count as a freeze.
                val age = SystemClock.uptimeMillis() - last
                // With 2 s pings and 2 s checks, a freeze is acted on roughly 10–14 s after it
                // begins.
                if (age < STALE_MS) continue
                val app = appRef ?: continue
                // restarting is never cleared, so at most one restart is requested per process.
                if (!restarting.compareAndSet(false, true)) continue
                Log.e(TAG, "UI frozen age=${age}ms → restartApp")
                DeviceReboot.restartApp(app)
            }
        },
        "dpp-ui-watchdog",
    ).apply { isDaemon = true }
}
