package com.brivivik.dpp.ui.components

/**
 * The cheer the dock shows: [kind] applies to the balls at [highlightIndices], the others stay
 * still.
 */
data class DockCheerState(
    val kind: DockCheerKind,
    val highlightIndices: Set<Int>,
)
