package com.ixlavio.cleos.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Consumes every pointer event on the Initial pass so nothing reaches the
 * content below the caller.
 */
suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    // Never returns on its own; only cancellation of the calling coroutine ends it.
    while (true) {
        // Initial pass reaches ancestors before descendants, so changes are consumed before
        // children see them.
        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
    }
}
