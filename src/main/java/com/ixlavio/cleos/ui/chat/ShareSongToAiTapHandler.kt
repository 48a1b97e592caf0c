package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap detector with a no-op tap handler, so taps are consumed here and go no further. */
object ShareSongToAiTapHandler {
    suspend fun PointerInputScope.gesture() {
        // Suspends until the pointer input block is cancelled, so code placed after this call
        // never runs.
        detectTapGestures(
            onTap = { },
        )
    }

}
