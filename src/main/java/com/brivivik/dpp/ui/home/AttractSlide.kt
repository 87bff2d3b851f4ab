/*
 * One attract slide: its kind, optional lane index and three text lines.
 */
package com.brivivik.dpp.ui.home

internal data class AttractSlide(
    val kind: AttractSlideKind,
    val laneIndex: Int? = null,
    val ruleLine: String,
    val winsLine: String,
    val prizeLine: String,
)
