package com.brivivik.dpp.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Watches pointer input for touches that count as user interaction. */
internal suspend fun PointerInputScope.observeInteractions(lastInteractionMs: MutableLongState) {
    // Never returns normally; the tracking loop runs until this coroutine is cancelled.
    awaitPointerEventScope {
        trackPointerEvents(lastInteractionMs)
    }
}
