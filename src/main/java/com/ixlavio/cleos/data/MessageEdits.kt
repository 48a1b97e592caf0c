package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.MessageEntity

object MessageEdits {
    /** A sent user message with text or a shared post can be edited; voice, letters and call lines cannot. */
    fun eligible(message: MessageEntity): Boolean =
        message.id > 0 && message.role == "user" && message.audio == null && message.letterId == null &&
            message.call == null && (message.content.isNotBlank() || FeedShares.decode(message.feedShare) != null)
}
