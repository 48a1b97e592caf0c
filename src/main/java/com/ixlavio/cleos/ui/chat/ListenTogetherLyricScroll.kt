package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtLeast

private suspend fun scrollLyricsToActive(
    activeListPosition: Int,
    lyricScrollState: LazyListState,
    showLyrics: MutableState<Boolean>,
) {
    // A negative position means no active line, so nothing scrolls; position 1 scrolls to 0.
    if (showLyrics.value && activeListPosition >= 0) {
        // Leave up to two lines above the active one visible.
        lyricScrollState.animateScrollToItem((activeListPosition - 2).coerceAtLeast(0))
    }
}
