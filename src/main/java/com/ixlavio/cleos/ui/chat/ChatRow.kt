package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.ai.StreamingReply
import com.ixlavio.cleos.data.db.MessageEntity

/**
 * One row in the conversation list. Each row exposes a [key] for the list: [Message] is keyed by
 * its [MessageEntity.id], [Live] by a constant.
 */
sealed interface ChatRow {
    /**
     * Keys must be unique across all rows in one list.
     */
    val key: Any

    /** A saved message. */
    data class Message(
        val message: MessageEntity,
        val isLast: Boolean,
        val showFace: Boolean = true,
        val tool: ToolKind? = null,
        val activityFolded: Boolean = false,
    ) : ChatRow {
        /**
         * A Long id never equals a String key.
         */
        override val key: Any get() = message.id
    }

    /** The in-flight reply. */
    data class Live(val reply: StreamingReply) : ChatRow {
        override val key: Any get() = "live"
    }

    /** A group of activity events shown as one row. */
    data class Activity(
        val events: List<ChatActivity>,
        /** True for the in-progress group; keyed by conversation instead of by its first event. */
        val live: Boolean = false,
        /** The live group's conversation, used in its key. */
        val conversationId: Long = 0L,
    ) : ChatRow {
        /**
         * A non-live group needs at least one event, since first() throws on an empty list. The
         * live key stays the same as events are added, e.g. "activity-live-7" for conversation 7.
         */
        override val key: Any get() = if (live) "activity-live-$conversationId" else "activity-${events.first().messageId}"

        /** The non-null message ids of these events. */
        val ids: Set<Long> get() = events.mapNotNull { it.messageId }.toSet()
    }

    /** A time stamp between messages. */
    data class Stamp(val at: Long) : ChatRow {
        /**
         * The "t" and "w" prefixes keep a stamp and a wake-up mark at the same time from sharing a
         * key.
         */
        override val key: Any get() = "t$at"
    }

    /** A wake-up mark at [at]. */
    data class Woke(val at: Long) : ChatRow {
        override val key: Any get() = "w$at"
    }

    /** Where the recap begins. */
    data object RecapMark : ChatRow {
        override val key: Any get() = "recap"
    }
}
