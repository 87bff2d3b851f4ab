package com.brivivik.dpp.ui.splash

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSplashScreenKt {
    /**
     * Held once in this object, so every use shares one lambda instance.
     */
    val lambda_1920028008: @Composable () -> Unit = {
        SplashScreen()
    }
}
