/*
 * Needs a coroutine context with a frame clock, since it suspends for one frame.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.ixlavio.cleos.ai.ChatRepository

/**
 * 等一帧后，若当前引用仍是 [draft] 的引用，就聚焦输入框、弹出键盘并把列表滚到第一项。
 */
internal suspend fun restoreReplyFocus(
    vm: ChatViewModel,
    draft: ChatRepository.AlbumReplyDraft,
    inputFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    listState: LazyListState,
) {
    // One frame passes first so focus is requested after the UI has had a frame to update.
    withFrameNanos {}
    // If the quote changed meanwhile, focus and scroll are left untouched.
    if (vm.quoting == draft.quote) {
        inputFocus.requestFocus()
        keyboard?.show()
        listState.animateScrollToItem(0)
    }
}
