package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.GroupMessageEntity

// A row in the group chat list: either a finished chat item or a placeholder
// for a turn that is still waiting on its rows.
internal sealed interface GroupListEntry {
    val key: String

    data class Chat(val item: GroupChatItem) : GroupListEntry {
        override val key: String get() = item.key
    }

    data class Waiting(
        val turnId: Long?,
        val rows: List<GroupMessageEntity>,
    ) : GroupListEntry {
        /**
         * Throws if rows is empty, since last() needs an element; a null turnId is keyed as 0.
         */
        override val key: String get() =
            "waiting:${rows.last().groupId}:${turnId ?: 0L}:${rows.last().id}"
    }
}
