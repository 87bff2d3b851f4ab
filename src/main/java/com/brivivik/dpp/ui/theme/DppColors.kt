/*
 * Defines the app's fixed palette and builds gradient brushes from it. A warm set (stone, cream,
 * orange, amber, ember) and a cool match set (sky, indigo, lavender) feed paired brushes:
 * emberGlass with matchGlass, and prizeCardGradient with matchCardGradient. Theme.kt maps the warm
 * colours into its Material colour scheme.
 */
package com.brivivik.dpp.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object DppColors {
    /**
     * Each hex value puts alpha in the top byte, so the leading 0xFF makes every colour here fully
     * opaque.
     */
    val Stone = Color(0xFF1C1917)
    val StoneSoft = Color(0xFF292524)
    val Cream = Color(0xFFF5F5F4)
    val CreamMuted = Color(0xFFD6D3D1)
    val Orange = Color(0xFFEA580C)
    val Amber = Color(0xFFF59E0B)
    val Ember = Color(0xFFC2410C)

    val MatchSky = Color(0xFF0284C7)
    val MatchIndigo = Color(0xFF3730A3)
    val MatchLavender = Color(0xFF818CF8)

    // The screens read the colours under these names too; each is the same colour as its twin.
    // On the JVM a lower-case name's getter would clash with its twin's, hence the JvmName.
    @get:JvmName("stoneAlias") val stone = Stone
    @get:JvmName("stoneSoftAlias") val stoneSoft = StoneSoft
    @get:JvmName("creamAlias") val cream = Cream
    @get:JvmName("creamMutedAlias") val creamMuted = CreamMuted
    @get:JvmName("orangeAlias") val orange = Orange
    @get:JvmName("amberAlias") val amber = Amber
    @get:JvmName("emberAlias") val ember = Ember
    @get:JvmName("matchLavenderAlias") val matchLavender = MatchLavender
    /**
     * Charcoal is one more name for Stone, and its getter clashes with no other, so it needs no
     * JvmName.
     */
    val Charcoal = Stone

    /**
     * Each brush is a getter, so every read builds a new Brush. A linearGradient given no offsets
     * runs diagonally across whatever bounds it is drawn into.
     */
    val brandTitleGradient: Brush
        get() = Brush.linearGradient(colors = listOf(Cream, Amber, Orange))

    /**
     * The transparent ends make the line fade out at both sides.
     */
    val accentLineGradient: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(
                Color.Transparent,
                Orange,
                Amber,
                Color.Transparent
            )
        )

    /**
     * Partial alpha lets content behind show through, from 0.42 at the top to 0.28 at the bottom.
     */
    val emberGlass: Brush
        get() = Brush.verticalGradient(
            colors = listOf(
                Orange.copy(alpha = 0.42f),
                Ember.copy(alpha = 0.55f),
                Amber.copy(alpha = 0.28f)
            )
        )

    val matchGlass: Brush
        get() = Brush.verticalGradient(
            colors = listOf(
                MatchSky.copy(alpha = 0.38f),
                MatchIndigo.copy(alpha = 0.52f),
                MatchLavender.copy(alpha = 0.28f)
            )
        )

    val screenGradient: Brush
        get() = Brush.verticalGradient(colors = listOf(Stone, StoneSoft, Stone))

    val prizeCardGradient: Brush
        get() = Brush.linearGradient(
            colors = listOf(Orange, Ember, Amber)
        )

    val matchCardGradient: Brush
        get() = Brush.linearGradient(
            colors = listOf(MatchSky, MatchIndigo, MatchLavender)
        )
}
