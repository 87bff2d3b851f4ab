package com.brivivik.dpp.ui.home

/**
 * Ordinals follow declaration order, so reordering entries changes their ordinal values.
 */
private enum class AttractSlideKind { Intro, Lane, AllLanes, Small }
