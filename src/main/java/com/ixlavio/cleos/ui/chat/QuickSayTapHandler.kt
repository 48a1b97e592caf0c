package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap detector with a no-op [onTap], so taps are consumed here and go no further. */
object QuickSayTapHandler {
    suspend fun PointerInputScope.onTap() {
        // Never returns normally: it keeps waiting for gestures until the pointer input block is
        // cancelled.
        detectTapGestures(
            onTap = { },
        )
    }
}
