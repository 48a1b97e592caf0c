/*
 * Handles a tap on a chat message. In selection mode it toggles the message id in the selected
 * set; otherwise a tool message stores its id in readingTool.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.MessageEntity

internal class MessageTapAction(
    private val message: MessageEntity,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
    private val readingTool: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            toggleSelected(selected, message.id)
        } else if (message.role == "tool") {
            readingTool.value = message.id
        }
    }
}
