/*
 * Builds a callback that hides the lyrics by clearing the shared flag.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

internal fun hideLyricsAction(showLyrics: MutableState<Boolean>): () -> Unit = { showLyrics.value = false }
