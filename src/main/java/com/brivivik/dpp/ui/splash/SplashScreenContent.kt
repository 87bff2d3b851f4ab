/*
 * Stores a lambda that draws SplashScreen, so callers can pass it as content.
 */
package com.brivivik.dpp.ui.splash

import androidx.compose.runtime.Composable

internal object SplashScreenContent {
    val content: @Composable () -> Unit = {
        SplashScreen()
    }
}
