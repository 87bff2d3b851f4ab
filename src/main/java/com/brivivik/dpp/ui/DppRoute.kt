/*
 * Lists every screen of the app as one named route value, in the order they are declared.
 */
package com.brivivik.dpp.ui

internal enum class DppRoute {
    Splash,
    Home,
    PrizeHowto,
    PrizeMap,
    PrizeCoin,
    PrizePlay,
    PrizeResult,
    MatchHowto,
    MatchSelect,
    MatchCoin,
    MatchScoreboard,
    MatchAward,
    Settings
}
