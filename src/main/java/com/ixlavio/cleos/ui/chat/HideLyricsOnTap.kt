/*
 * Supplies a pointer-input handler whose tap detector clears the shared lyrics flag, so any tap on
 * the modified element hides the lyrics.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Hides the lyrics on tap.
 */
internal fun hideLyricsOnTap(showLyrics: MutableState<Boolean>): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { showLyrics.value = false }
}
