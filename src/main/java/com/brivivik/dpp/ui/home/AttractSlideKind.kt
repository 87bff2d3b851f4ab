/*
 * Lists the four kinds an attract slide can take.
 */
package com.brivivik.dpp.ui.home

internal enum class AttractSlideKind { Intro, Lane, AllLanes, Small }
