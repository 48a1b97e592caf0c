/*
 * Models a group chat list row as either one message or a call round made of a user anchor plus
 * its assistant replies. The key prefixes keep the two kinds distinct even when they share an
 * anchor id.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.GroupMessageEntity

sealed interface GroupChatItem {
    val key: String

    data class Message(val message: GroupMessageEntity) : GroupChatItem {
        override val key = "message:${message.id}"
    }

    data class CallRound(
        val anchor: GroupMessageEntity,
        val replies: List<GroupMessageEntity>,
    ) : GroupChatItem {
        override val key = "call:${anchor.id}"

        val messages: List<GroupMessageEntity> get() = listOf(anchor) + replies

        val ongoing: Boolean get() =
            replies.any { it.status == "pending" || it.status == "running" }

        /**
         * A reply counts as incomplete if it ended failed, cancelled or interrupted, carries a
         * non-blank error, or its content holds a cut-off call part.
         */
        val incomplete: Boolean get() = replies.any { reply ->
            reply.status in setOf(
                "failed",
                "cancelled",
                "interrupted",
            ) || !reply.error.isNullOrBlank() ||
                !groupCallWords(reply.content)?.unfinished.isNullOrBlank()
        }
    }
}
