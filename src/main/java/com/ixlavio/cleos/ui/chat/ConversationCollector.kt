package com.ixlavio.cleos.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Resolves the conversation to show, stores it in the settings when it
 * differs from the remembered one, and makes it the current conversation.
 */
internal class ConversationCollector(private val model: ChatViewModel) : FlowCollector<Pair<Long?, Long>> {
    override suspend fun emit(value: Pair<Long?, Long>) {
        val remembered = value.first
        val ta = value.second
        // Resolved from both ids; this result is what gets stored and shown.
        val id = model.container.chat.resolveConversation(remembered, ta)
        // Only write when it changed, including when nothing was remembered yet.
        if (remembered == null || id != remembered) {
            model.container.settings.setCurrentConversation(id)
        }
        // Switching conversations drops the quote and ends typing in the old one.
        model.conversationId.value?.let { current ->
            if (current != id) {
                model.quoting = null
                model.container.chat.typing(current, false)
            }
        }
        // Set last: the previous value is read above to end typing in the conversation being left,
        // and with no previous id nothing is cleared.
        model.conversationId.value = id
    }
}
