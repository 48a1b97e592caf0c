/*
 * Sealed set of chat activity entries, each exposing a nullable messageId. Tool reads it from its
 * message, Thought stores its own, and Running always reports null.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.MessageEntity

sealed interface ChatActivity {
    val messageId: Long?

    data class Tool(
        val message: MessageEntity,
        val kind: ToolKind
    ) : ChatActivity { override val messageId: Long? get() = message.id }

    data class Thought(
        override val messageId: Long?,
        val text: String,
        val interrupted: Boolean = false
    ) : ChatActivity

    data class Running(val text: String) : ChatActivity {
        override val messageId: Long? get() = null
    }
}
