/*
 * Loops over pointer events until its coroutine is cancelled and calls bumpInteraction when any
 * pointer goes down. Events are left unconsumed, so children still get them.
 */
package com.brivivik.dpp.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown

internal suspend fun AwaitPointerEventScope.trackPointerEvents(lastInteractionMs: MutableLongState) {
    while (true) {
        // The Initial pass sees each event before child handlers do, so taps on buttons still
        // count.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.any { it.changedToDown() }) {
            bumpInteraction(lastInteractionMs)
        }
    }
}
