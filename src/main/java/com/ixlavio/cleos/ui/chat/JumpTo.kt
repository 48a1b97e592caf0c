package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Scrolls to the message [id] and flashes it for 1.3 s; when it is not among [rows] a hint says so. */
internal fun CoroutineScope.jumpTo(
    rows: List<ChatRow>,
    state: State<ChatUiState>,
    voiceHint: MutableState<String>,
    listState: LazyListState,
    flashed: MutableState<Long>,
    id: Long,
) = launch {
    val idx = rows.indexOfFirst { it is ChatRow.Message && it.message.id == id }
    if (idx < 0) {
        voiceHint.value = "引用的消息在窗口之外，点回收站按日子看吧。"
        return@launch
    }
    listState.animateScrollToItem(idx)
    flashed.value = id
    delay(1300)
    if (flashed.value == id) flashed.value = 0L
}
