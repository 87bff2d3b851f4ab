package com.brivivik.dpp.net

import com.brivivik.dpp.BuildConfig
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.ui.match.MatchSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 比賽局結果上報：背景送出，送不出時放入離線佇列（同 [DppPrizeRoundReporter]）。
 *
 * POST <heartbeat host>/dpp2/match-round
 */
object DppMatchRoundReporter {

    private const val TAG = "DppMatchRound"
    private const val PATH = "/dpp2/match-round"

    fun reportAsync(preferences: DppPreferences, session: MatchSession, status: String): Job =
        roundReportScope.launch {
            val deviceId = preferences.machineDeviceId
            if (deviceId.isBlank()) return@launch
            val players = JSONArray()
            session.players.forEach { p ->
                players.put(
                    JSONObject()
                        .put("name", p.name)
                        .put("total_score", p.totalScore)
                        .put("scores", JSONArray(p.scores.toList()))
                        .put("ball_sequences", JSONArray(p.ballSequences.toList()))
                        .put("round_durations_ms", JSONArray(p.roundDurationsMs.toList())),
                )
            }
            val winner = session.winner
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("played_at_ms", System.currentTimeMillis())
                .put("status", status)
                .put("player_count", session.playerCount)
                .put(
                    "winner",
                    if (winner == null) {
                        JSONObject.NULL
                    } else {
                        JSONObject().put("name", winner.name).put("score", winner.totalScore)
                    },
                )
                .put("players", players)
                .toString()
            postRoundReport(preferences, roundReportUrl(preferences, PATH), body, TAG)
        }
}
