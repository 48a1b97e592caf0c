package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.data.db.MessageEntity

/** Launches the letter attached to a message, if it has one. */
private class OpenLetterAction(
    private val m: MessageEntity,
    private val state: State<ChatUiState>,
    private val letterLaunch: MutableState<LetterLaunch?>,
) : () -> Unit {
    override fun invoke() {
        // A message without a letterId does nothing; companion and conversation ids are read from
        // state at tap time.
        m.letterId?.let {
            val ui = state.value
            letterLaunch.value = LetterLaunch(ui.companionId, ui.conversationId, it)
        }
    }
}
