/*
 * Fetches pending coin credits for this machine from a payment backend and acknowledges them by
 * order number. Both network calls run on the IO dispatcher, take their base URL from the
 * heartbeat environment stored in preferences, and use 8-second connect and read timeouts. They
 * also share readBody for responses. Failures are logged and reported as null or false rather than
 * thrown.
 */
package com.brivivik.dpp.net

import android.util.Log

import com.brivivik.dpp.data.DppPreferences

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 支付到账上分的 client，只有两个端点：
 *   - GET  /dpp2/app-credits?device_id=xxx
 *   - POST /dpp2/app-credits/ack   body: {"device_id":"xxx", "order_nos":[...]}
 */
object DppPayCreditClient {

    private const val TAG = "DppPayCredit"

    data class PendingCredit(
        /** 订单号，ack 时回传。 */
        val orderNo: String,
        /** 上分数，至少为 1。 */
        val coins: Int
    )

    data class PollResult(
        val credits: List<PendingCredit>,
        val coinsTotal: Int
    )

    /**
     * Returns null when the device id is blank, the status is not 2xx, "ok" is not true, or
     * anything throws; a successful poll may still hold an empty list.
     */
    suspend fun pollPending(preferences: DppPreferences): PollResult? = withContext(Dispatchers.IO) {
        val deviceId = preferences.machineDeviceId.trim()
        if (deviceId.isEmpty()) return@withContext null

        val base = HeartbeatEnv.fromPrefsKey(preferences.heartbeatEnv).payApiBaseUrl
        val url = "$base/dpp2/app-credits?device_id=${URLEncoder.encode(deviceId, "UTF-8")}"

        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            val code = conn.responseCode
            // The body is read before the status check so an error response can be logged with its
            // text.
            val body = readBody(conn)
            conn.disconnect()
            if (code !in 200..299) {
                Log.w(TAG, "poll HTTP $code $body")
                return@withContext null
            }
            val root = JSONObject(body)
            if (!root.optBoolean("ok", false)) return@withContext null
            // A missing "credits" array is treated as empty rather than as a failure.
            val arr = root.optJSONArray("credits") ?: JSONArray()
            val list = mutableListOf<PendingCredit>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val orderNo = o.optString("order_no").trim()
                // An absent or non-numeric count falls back to 1, and zero or negative counts are
                // raised to 1, so -3 becomes 1.
                val coins = o.optInt("coins", 1).coerceAtLeast(1)
                // Entries without an order number are dropped, since ack identifies orders only by
                // that number.
                if (orderNo.isNotEmpty()) list.add(PendingCredit(orderNo, coins))
            }
            // The server's total wins when present, so it can differ from the list; otherwise
            // credits of 1 and 5 give 6.
            val total = root.optInt("coins_total", list.sumOf { it.coins })
            return@withContext PollResult(credits = list, coinsTotal = total)
        } catch (e: Exception) {
            Log.w(TAG, "poll fail: ${e.message}")
            null
        }
    }

    suspend fun ack(preferences: DppPreferences, orderNos: List<String>): Boolean =
        withContext(Dispatchers.IO) {
            val deviceId = preferences.machineDeviceId.trim()
            // An empty order list returns false without contacting the server.
            if (deviceId.isEmpty() || orderNos.isEmpty()) return@withContext false

            val base = HeartbeatEnv.fromPrefsKey(preferences.heartbeatEnv).payApiBaseUrl
            val url = "$base/dpp2/app-credits/ack"

            try {
                val body = JSONObject()
                    .put("device_id", deviceId)
                    .put("order_nos", JSONArray(orderNos))

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // Closing the writer completes the request body before responseCode sends the
                // request.
                OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { w ->
                    w.write(body.toString())
                }
                val code = conn.responseCode
                val respText = readBody(conn)
                conn.disconnect()
                // Success needs both a 2xx status and "ok": true; a non-JSON body throws and ends
                // as false.
                code in 200..299 && JSONObject(respText).optBoolean("ok", false)
            } catch (e: Exception) {
                Log.w(TAG, "ack fail: ${e.message}")
                false
            }
        }

    private fun readBody(conn: HttpURLConnection): String {
        val stream: InputStream? = try {
            // Non-2xx responses are read from errorStream, which may be null; then an empty string
            // is returned.
            if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        } catch (_: Exception) {
            null
        }
        if (stream == null) return ""
        return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
    }
}
