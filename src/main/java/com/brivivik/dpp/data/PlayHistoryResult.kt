package com.brivivik.dpp.data

/**
 * Entry outcome: Dash marks matches, NoneExpired marks time-up prize rounds.
 */
enum class PlayHistoryResult {
    Grand,
    Small,
    NoneExpired,
    None,
    Dash,
}
