/*
 * Turns a MessageThought into a JSON string and back, using one shared Json instance that ignores
 * keys it does not recognise.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.json.Json

object MessageThoughts {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(thought: MessageThought): String =
        json.encodeToString(MessageThought.serializer(), thought)

    fun decode(raw: String?): MessageThought? {
        if (raw.isNullOrBlank()) return null
        // Malformed or mismatched JSON gives null instead of throwing.
        return runCatching { json.decodeFromString(MessageThought.serializer(), raw) }.getOrNull()
    }
}
