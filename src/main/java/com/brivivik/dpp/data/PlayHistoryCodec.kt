/*
 * Converts play history entries to and from a JSON array string, with one object per entry. Enum
 * names are stored in lowercase, and absent optional fields are written as JSON null. Both
 * directions keep only the first PlayHistoryEntry.MAX_ENTRIES entries. Decoding is lenient: blank
 * or unparsable text yields an empty list. An element that is not an object, or has an unknown
 * mode or result, is skipped instead of failing the whole list.
 */
package com.brivivik.dpp.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * [PlayHistoryEntry] 列表與 JSON 字串之轉換。
 */
object PlayHistoryCodec {

    fun encode(entries: List<PlayHistoryEntry>): String {
        val arr = JSONArray()
        // take keeps the first 10 entries, so with 12 entries the last two are dropped and list
        // order decides which are stored.
        entries.take(PlayHistoryEntry.MAX_ENTRIES).forEach { e ->
            arr.put(
                JSONObject()
                    .put("ts", e.timestampMs)
                    .put("mode", e.mode.name.lowercase())
                    .put("result", e.result.name.lowercase())
                    .put("lanes", e.laneCounts?.toList()?.let { JSONArray(it) } ?: JSONObject.NULL)
                    .put("detail", e.detailCode ?: JSONObject.NULL)
                    .put("dispense_ok", e.dispenseOk ?: JSONObject.NULL)
                    .put("match_winner", e.matchWinner ?: JSONObject.NULL)
                    .put("match_score", e.matchScore ?: JSONObject.NULL)
                    .put("match_players", e.matchPlayerCount ?: JSONObject.NULL),
            )
        }
        return arr.toString()
    }

    fun decode(raw: String): List<PlayHistoryEntry> {
        if (raw.isBlank()) return emptyList()
        // Malformed JSON makes decode return an empty list instead of throwing.
        val arr = runCatching { JSONArray(raw) }.getOrElse { return emptyList() }
        val out = ArrayList<PlayHistoryEntry>(minOf(arr.length(), PlayHistoryEntry.MAX_ENTRIES))
        for (i in 0 until arr.length()) {
            // The cap counts only accepted entries, so skipped elements do not use up slots.
            if (out.size >= PlayHistoryEntry.MAX_ENTRIES) break
            val o = arr.optJSONObject(i) ?: continue
            // The continue inside the when branch skips this element; a missing mode reads as ""
            // and is dropped the same way.
            val mode = when (o.optString("mode").lowercase()) {
                "prize" -> PlayHistoryMode.Prize
                "match" -> PlayHistoryMode.Match
                else -> continue
            }
            // Both "none_expired" and "noneexpired" are accepted; encode writes name.lowercase(),
            // which gives "noneexpired".
            val result = when (o.optString("result").lowercase()) {
                "grand" -> PlayHistoryResult.Grand
                "small" -> PlayHistoryResult.Small
                "none_expired", "noneexpired" -> PlayHistoryResult.NoneExpired
                "none" -> PlayHistoryResult.None
                "dash" -> PlayHistoryResult.Dash
                else -> continue
            }
            val laneArr = o.optJSONArray("lanes")
            // Lanes are restored only when the array has exactly five elements, and any other
            // length gives null; a non-numeric element becomes 0.
            val lanes = if (laneArr != null && laneArr.length() == 5) {
                IntArray(5) { laneArr.optInt(it, 0) }
            } else {
                null
            }
            // A missing "ts" field decodes as timestamp 0.
            out.add(
                PlayHistoryEntry(
                    timestampMs = o.optLong("ts", 0),
                    mode = mode,
                    result = result,
                    laneCounts = lanes,
                    // optString 對 JSON null 會回傳字串 "null"，需先排除
                    detailCode = if (o.isNull("detail")) null else o.optString("detail").takeIf { it.isNotBlank() },
                    dispenseOk = if (o.isNull("dispense_ok")) null else o.optBoolean("dispense_ok"),
                    matchWinner = if (o.isNull("match_winner")) null else o.optString("match_winner").takeIf { it.isNotBlank() },
                    matchScore = if (o.isNull("match_score")) null else o.optInt("match_score"),
                    matchPlayerCount = if (o.isNull("match_players")) null else o.optInt("match_players"),
                ),
            )
        }
        return out
    }
}
