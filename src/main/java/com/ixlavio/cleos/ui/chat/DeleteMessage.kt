/*
 * Deletes an approved set of group messages, stopping playback first and holding a busy flag true
 * during the call.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.GroupMessageDeletion

internal suspend fun deleteMessage(
    playback: GroupPlayback,
    c: AppContainer,
    approved: GroupMessageDeletion,
    deletingMessage: MutableState<Boolean>,
    deletion: MutableState<GroupMessageDeletion?>,
    toolMessageId: MutableState<Long?>,
    selectedText: MutableState<String?>
) {
    deletingMessage.value = true
    try {
        // Stop any playback before the messages are deleted.
        playback.stop()
        c.groupChat.deleteMessages(approved)
        // Cleared only after deleteMessages returns, so a failure leaves the pending deletion,
        // tool message id and selected text in place.
        deletion.value = null
        toolMessageId.value = null
        selectedText.value = null
    } finally {
        deletingMessage.value = false
    }
}
