package com.brivivik.dpp.net

import com.brivivik.dpp.DppApp
import com.brivivik.dpp.hardware.DppRemoteReboot
import com.brivivik.dpp.stubs.BackendStub
import com.brivivik.dpp.testing.StubWorld
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Assert.fail

/** What the net tests share: waits on real threads, and the end of a test's DppApp. */
internal object NetTests {
    /** Polls [done] for up to [ms] of real time (the main looper's clock stands still meanwhile). */
    fun await(what: String, ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        await("a pause", ms + 1_000) { System.currentTimeMillis() >= end }
    }

    /** Lets the heartbeat DppApp sends at start finish, then beats once: row id and last-ok are fresh. */
    fun settle(reporter: DppHeartbeatReporter) {
        StubWorld.backend
        await("the start-up heartbeat", 20_000) { reporter.lastOkAtMs > 0 || reporter.lastError != null }
        assertTrue(runBlocking { reporter.sendOnce() })
    }

    /** Heartbeats of [deviceId] that reached the back end at or after [sinceMs], with their times. */
    fun beatsSince(deviceId: String, sinceMs: Long): List<Pair<Long, JSONObject>> =
        StubWorld.backend.requests
            .filter { it.method == "POST" && it.path in BackendStub.HEARTBEAT_PATHS && it.atMs >= sinceMs }
            .mapNotNull { r -> r.json()?.let { r.atMs to it } }
            .filter { it.second.optString("device_id") == deviceId }

    /** DppRemoteReboot keeps its in-flight guard in an object: drop what an earlier test left. */
    fun clearRebootGuard() = rebootGuard().set(null, false)

    fun rebootInFlight() = rebootGuard().get(null) as Boolean

    private fun rebootGuard() =
        DppRemoteReboot::class.java.getDeclaredField("rebootInFlight").apply { isAccessible = true }

    /**
     * Robolectric never ends an Application, so the loops DppApp.onCreate started would go on into
     * later tests (and act through the shared holders): stop this test's.
     */
    fun stopApp(app: DppApp) {
        fun field(name: String): Any? =
            DppApp::class.java.getDeclaredField(name).apply { isAccessible = true }.get(app)
        (field("keepAliveScope") as CoroutineScope).cancel()
        (field("mqttManager") as DppMqttPresenceManager?)?.restart(null)
        DppHeartbeatHolder.reporter?.stop()
    }

    /**
     * [stopApp], then waits for the sends already under way (a heartbeat that passed its
     * sync-paused check before a test paused sync still stores a fresh last-ok time) to end.
     */
    fun stopAppAndWait(app: DppApp, ms: Long = 30_000) {
        stopApp(app)
        fun scopeJob(owner: Any, name: String): Job? =
            (owner::class.java.getDeclaredField(name).apply { isAccessible = true }.get(owner) as CoroutineScope)
                .coroutineContext[Job]
        val jobs = listOfNotNull(scopeJob(app, "keepAliveScope"), DppHeartbeatHolder.reporter?.let { scopeJob(it, "scope") })
        runBlocking { withTimeout(ms) { jobs.forEach { job -> job.children.forEach { it.join() } } } }
    }
}
