package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** An excerpt of the companion's secret diary entry [diaryId] shared in the chat. */
@Serializable
data class SecretShare(val diaryId: Long, val excerpt: String)

/** Stores a [SecretShare] in a message's text. */
object SecretShares {
    fun encode(share: SecretShare): String = Json.encodeToString(SecretShare.serializer(), share)

    /** The share in a note's `secret-excerpt:` text; null for any other text. */
    fun decode(note: String): SecretShare? = note.takeIf { it.startsWith("secret-excerpt:") }
        ?.let { runCatching { Json.decodeFromString(SecretShare.serializer(), it.removePrefix("secret-excerpt:")) }.getOrNull() }
}
