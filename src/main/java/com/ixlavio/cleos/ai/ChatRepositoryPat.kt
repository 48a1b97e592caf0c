package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.Pats
import com.ixlavio.cleos.data.db.MessageEntity

/**
 * Stores a pat on [who]'s avatar as a "pat" line of the conversation. Another pat on the same avatar
 * within [Pats.STREAK_MS] of that line counts it up instead of adding a new one.
 */
internal suspend fun ChatRepository.pat(conversationId: Long, who: String, verb: String, suffix: String) {
    val prev = db.messages().newest(conversationId, 1).firstOrNull()?.takeIf { it.role == "pat" }
    val now = stamp()
    val record = Pats.again(prev?.let { Pats.decode(it.content) }, prev?.createdAt ?: 0L, who, verb, suffix, now)
    if (prev != null && record.count > 1) db.messages().setContent(prev.id, Pats.encode(record))
    else db.messages().insert(MessageEntity(conversationId = conversationId, role = "pat", content = Pats.encode(record), createdAt = now))
}
