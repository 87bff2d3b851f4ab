package com.brivivik.dpp.net

import android.util.Log
import com.brivivik.dpp.BuildConfig
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.ui.prize.PrizeOutcome
import com.brivivik.dpp.ui.prize.RoundEndReason
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 獎品局結果上報：背景送出，不阻塞畫面；送不出（網路錯誤或非 2xx）時放入離線佇列，
 * 下次心跳成功後補送。
 *
 * POST <heartbeat host>/dpp2/prize-round
 */
object DppPrizeRoundReporter {

    private const val TAG = "DppPrizeRound"
    private const val PATH = "/dpp2/prize-round"

    fun reportAsync(
        preferences: DppPreferences,
        outcome: PrizeOutcome,
        dispense: PrizeDispenseReport,
    ): Job = roundReportScope.launch {
        val deviceId = preferences.machineDeviceId
        if (deviceId.isBlank()) return@launch
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("played_at_ms", System.currentTimeMillis())
            .put("kind", outcome.kind.name.lowercase())
            .put("detail", outcome.detail)
            .put("lane_counts", JSONArray(outcome.laneCounts.toList()))
            .put(
                "end_reason",
                when (outcome.endReason) {
                    RoundEndReason.TimeUp -> "time_up"
                    RoundEndReason.MaxBalls -> "max_balls"
                    RoundEndReason.Manual -> "manual"
                },
            )
            .put("round_seconds_limit", outcome.roundSecondsLimit)
            .put(
                "dispense",
                JSONObject()
                    .put("attempted", dispense.attempted)
                    .put("success", dispense.success ?: JSONObject.NULL)
                    .put("used_device", dispense.usedDevice ?: JSONObject.NULL)
                    .put("tried", JSONArray(dispense.tried)),
            )
            .toString()
        postRoundReport(preferences, roundReportUrl(preferences, PATH), body, TAG)
    }
}

internal val roundReportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** On the back end's host for the chosen heartbeat environment. */
internal fun roundReportUrl(preferences: DppPreferences, path: String): String {
    val heartbeat = URL(HeartbeatEnv.fromPrefsKey(preferences.heartbeatEnv).heartbeatUrl)
    return "${heartbeat.protocol}://${heartbeat.authority}$path"
}

/** One POST; what fails waits in [DppOfflineUploadQueue]. Returns true on a 2xx answer. */
internal fun postRoundReport(
    preferences: DppPreferences,
    url: String,
    body: String,
    tag: String,
): Boolean {
    var conn: HttpURLConnection? = null
    val ok = try {
        conn = RelaxedHttps.open(url).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 12_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        conn.outputStream.writer(Charsets.UTF_8).use { it.write(body) }
        val code = conn.responseCode
        if (code !in 200..299) Log.w(tag, "report HTTP $code")
        code in 200..299
    } catch (e: Exception) {
        Log.w(tag, "report error", e)
        false
    } finally {
        conn?.disconnect()
    }
    if (!ok) DppOfflineUploadQueue.enqueue(preferences, url, body)
    return ok
}
