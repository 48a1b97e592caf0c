/*
 * Holds a message prefix, a message tail and one message to display.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.MessageEntity

data class ChatRevision(
    val prefix: List<MessageEntity>,
    val tail: List<MessageEntity>,
    val display: MessageEntity,
) {
    /**
     * Throws when tail is empty.
     */
    val root: MessageEntity
        get() = tail.first()
}
