/*
 * Reports one prize vend to the server as a single short-lived HTTP POST on the IO dispatcher, and
 * turns the reply into a Result. vendOnce reads the device id and heartbeat environment from
 * DppPreferences and builds a JSON body from the PrizeOutcome. Any failure returns at once, and
 * nothing is stored or retried.
 */
package com.brivivik.dpp.net

import android.util.Log
import com.brivivik.dpp.BuildConfig
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.ui.prize.PrizeOutcome
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单次出货上报：独立短连接，**不写**队列与重试状态。
 * 开火时若无网络或网络异常，对外即时返回 [Result.ok] == false（不排队、不后台补报）。
 */
object DppPrizeVendRequester {

    private const val TAG = "DppPrizeVend"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 90_000

    data class Result(
        val ok: Boolean,
        val error: String? = null,
    )

    suspend fun vendOnce(preferences: DppPreferences, outcome: PrizeOutcome): Result =
        withContext(Dispatchers.IO) {
            val deviceId = preferences.machineDeviceId
            /**
             * A blank device id fails before any connection is opened, giving Result(false, "no
             * device_id").
             */
            if (deviceId.isBlank()) return@withContext Result(false, "no device_id")
            val env = HeartbeatEnv.fromPrefsKey(preferences.heartbeatEnv)
            val url = env.prizeVendUrl
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("detail", outcome.detail)
                .put("lane_counts", JSONArray(outcome.laneCounts.toList()))
                .toString()
            var conn: HttpURLConnection? = null
            try {
                conn = (RelaxedHttps.open(url)).apply {
                    requestMethod = "POST"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                conn.outputStream.writer(Charsets.UTF_8).use { it.write(body) }
                val code = conn.responseCode
                // For non-2xx codes the body comes from errorStream, which may be null; raw then
                // falls back to "" and the JSON parse gives null.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                val json = runCatching { JSONObject(raw) }.getOrNull()
                // Success needs both a 2xx code and "ok": true, so a 200 reply with {"ok":false}
                // still fails.
                val ok = code in 200..299 && json?.optBoolean("ok", false) == true
                if (ok) return@withContext Result(true, null)
                // The server's "error" text is used when present; otherwise, for example, a 502
                // with no body gives "HTTP 502".
                val err = json?.optString("error").orEmpty().ifBlank { "HTTP $code" }
                Log.w(TAG, "vend fail: $err")
                Result(false, err)
            } catch (e: Exception) {
                Log.w(TAG, "vend error", e)
                Result(false, e.message ?: "network error")
            } finally {
                // Runs on every path, including the early returns inside try, and releases the
                // connection.
                conn?.disconnect()
            }
        }
}
