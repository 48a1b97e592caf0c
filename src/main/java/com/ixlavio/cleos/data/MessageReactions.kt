package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** One emoji stuck on a message by [role] ("user" or "assistant"). */
@Serializable
data class MessageReaction(val emoji: String, val role: String)

/** JSON form of a message's reactions as stored in `MessageEntity.reactions`; blank or corrupt input decodes to none. */
object MessageReactions {
    private val json = Json { ignoreUnknownKeys = true }
    private val list = ListSerializer(MessageReaction.serializer())

    fun encode(reactions: List<MessageReaction>): String? = if (reactions.isEmpty()) null else json.encodeToString(list, reactions)

    fun decode(raw: String?): List<MessageReaction> = if (raw.isNullOrBlank()) emptyList() else
        runCatching { json.decodeFromString(list, raw) }.getOrDefault(emptyList())

    /** [raw] with [role]'s [emoji] added, or taken off when it is already there. */
    fun toggle(raw: String?, emoji: String, role: String): String? {
        val now = decode(raw)
        val mine = MessageReaction(emoji, role)
        return encode(if (mine in now) now - mine else now + mine)
    }
}
