package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

/** The chat composer's text; editing a message puts the message's text in it. */
@Stable
class ConversationDraftState(initial: String = "") {
    var text by mutableStateOf(initial)

    fun replace(value: String) {
        text = value
    }

    companion object {
        val Saver = Saver<ConversationDraftState, String>({ it.text }, { ConversationDraftState(it) })
    }
}
