package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.data.FeedShares
import com.ixlavio.cleos.data.db.MessageEntity

/**
 * Starts editing a message in the composer. Stashes whatever was being typed first — only when
 * no edit is already in progress, so re-pointing the edit doesn't clobber that stash — then
 * seeds the composer with the message's text and closes the drawer. For a shared feed post the
 * composer gets its caption instead.
 */
private class EditMessageAction(
    private val m: MessageEntity,
    private val editingMessage: MutableState<MessageEntity?>,
    private val input: ConversationDraftState,
    private val beforeEditInput: MutableState<String?>,
    private val editProblem: MutableState<String?>,
    private val drawerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Stash only when no edit is active; re-pointing to another message keeps the text typed
        // before any edit.
        if (editingMessage.value == null) beforeEditInput.value = input.text
        editingMessage.value = m
        val share = FeedShares.decode(m.feedShare)
        // If decoding gives null, or the share has no caption, the composer falls back to the
        // message content.
        input.text = share?.caption ?: m.content
        editProblem.value = null
        drawerOpen.value = false
    }
}
