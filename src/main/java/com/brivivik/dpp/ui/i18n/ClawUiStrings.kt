package com.brivivik.dpp.ui.i18n

/** Marks shared by every locale table and not translated. */
internal object ClawUiStrings {
    /** Put before the "remaining/total" ball count. */
    const val BALLS_LEFT = "● "

    /** Stands for a gift rod in short texts. */
    const val ROD_ICON = "🎁"
}
