package com.brivivik.dpp.data

/**
 * Game mode of an entry; the codec stores its lowercase name.
 */
enum class PlayHistoryMode {
    Prize,
    Match,
}
