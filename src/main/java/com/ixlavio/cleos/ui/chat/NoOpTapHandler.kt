package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Consumes taps without acting on them.
 */
internal val noOpTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // The empty callback still consumes each press and release.
    detectTapGestures { }
}
