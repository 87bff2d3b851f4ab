/*
 * Three prize tiers, declared so the ordinal rises from no prize to grand.
 */
package com.brivivik.dpp.ui.prize

enum class PrizeKind {
    None,
    Small,
    Grand,
}
