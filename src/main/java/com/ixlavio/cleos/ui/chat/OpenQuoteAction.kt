/*
 * Handles a tap on a quote card. Album quotes are stored in a state for the caller to open, and
 * other quotes scroll the list to the quoted message's id through jumpTo.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.data.MessageQuote
import kotlinx.coroutines.CoroutineScope

/** 引用卡片点按:相册来源则记下要打开的相册引用,否则跳到原消息。 */
internal class OpenQuoteAction(
    private val quote: MessageQuote?,
    private val openAlbumQuote: MutableState<MessageQuote?>,
    private val scope: CoroutineScope,
    private val rows: List<ChatRow>,
    private val state: State<ChatUiState>,
    private val voiceHint: MutableState<String>,
    private val listState: LazyListState,
    private val flashed: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // A null quote makes the tap do nothing.
        quote ?: return
        if (quote.fromAlbum) {
            openAlbumQuote.value = quote
        } else scope.jumpTo(
            rows, state, voiceHint, listState, flashed,
            quote.id,
        )
    }
}
