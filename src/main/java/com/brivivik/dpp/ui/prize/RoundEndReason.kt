/*
 * Why a round ended; the evaluate overload stores it on PrizeOutcome.
 */
package com.brivivik.dpp.ui.prize

enum class RoundEndReason {
    TimeUp,
    MaxBalls,
    Manual,
}
