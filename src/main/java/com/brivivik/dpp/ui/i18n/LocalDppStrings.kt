package com.brivivik.dpp.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The current locale's strings. DppRoot provides the table of the chosen language; outside it
 * the default language's table is read.
 */
val localDppStrings: ProvidableCompositionLocal<DppStrings> =
    staticCompositionLocalOf { DppStrings.forLocale(DppLocale.ZH_TW) }

/** The strings of the language in use, read from [localDppStrings]. */
@Composable
fun dppStrings(): DppStrings = localDppStrings.current
