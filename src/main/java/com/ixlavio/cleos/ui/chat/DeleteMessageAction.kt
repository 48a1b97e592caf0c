/*
 * Turns a delete tap on one message into a callback that either deletes it through the view model
 * or holds it for confirmation.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.data.db.ChatVersionEntity
import com.ixlavio.cleos.data.db.MessageEntity

/** Deletes a message now — or asks first when it has versions. */
private class DeleteMessageAction(
    private val messageVersions: Map<Long, ChatVersionEntity>,
    private val m: MessageEntity,
    private val vm: ChatViewModel,
    private val state: State<ChatUiState>,
    private val deletingSelected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Either check is enough: the message is a key in the version map, or some version in the
        // UI state has it as its root.
        if (m.id in messageVersions || state.value.versions.any { it.rootId == m.id }) {
            deletingSelected.value = setOf(m.id)
        } else {
            vm.delete(m.id)
        }
    }
}
