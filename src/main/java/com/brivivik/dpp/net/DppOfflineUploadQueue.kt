package com.brivivik.dpp.net

import android.util.Log
import com.brivivik.dpp.data.DppPreferences
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * 離線上傳佇列：上報失敗的 POST（網址與 JSON 內容）存於 [DppPreferences.offlineUploadQueueJson]，
 * 下次心跳成功後依序補送；送不出的留待下次。
 */
object DppOfflineUploadQueue {
    private const val TAG = "DppOfflineQueue"
    private val lock = Any()

    /** Appends one POST to the queue. */
    fun enqueue(preferences: DppPreferences, url: String, body: String) {
        synchronized(lock) {
            val arr = load(preferences)
            arr.put(JSONObject().put("url", url).put("body", body))
            preferences.offlineUploadQueueJson = arr.toString()
        }
    }

    /**
     * Sends every queued POST once, in order. Items answered with 2xx leave the queue; the others
     * stay, in their order. Returns how many were sent.
     */
    fun flush(preferences: DppPreferences): Int {
        synchronized(lock) {
            val arr = load(preferences)
            if (arr.length() == 0) return 0
            val kept = JSONArray()
            var sent = 0
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val url = item.optString("url", "").trim()
                if (url.isEmpty()) continue
                if (post(url, item.optString("body", "{}"))) {
                    sent++
                } else {
                    kept.put(item)
                }
            }
            preferences.offlineUploadQueueJson = if (kept.length() == 0) "" else kept.toString()
            if (sent > 0) Log.i(TAG, "flushed $sent, kept ${kept.length()}")
            return sent
        }
    }

    private fun load(preferences: DppPreferences): JSONArray {
        val raw = preferences.offlineUploadQueueJson
        if (raw.isBlank()) return JSONArray()
        return runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    }

    private fun post(url: String, body: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
            conn.responseCode in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "flush $url: ${e.message}")
            false
        } finally {
            conn?.disconnect()
        }
    }
}
