package com.brivivik.dpp.ui.components

/**
 * How the highlighted dock balls cheer: not at all, a blinking flash, or a growing pulse.
 */
enum class DockCheerKind { None, Flash, Pulse }
