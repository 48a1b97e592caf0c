package com.ixlavio.cleos.data

import kotlinx.serialization.json.Json

/** Stores a [MessageQuote] in a message's `quote` column. */
object MessageQuotes {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(quote: MessageQuote): String = json.encodeToString(MessageQuote.serializer(), quote)

    /** Null for a missing or unreadable quote. */
    fun decode(raw: String?): MessageQuote? =
        raw?.let { runCatching { json.decodeFromString(MessageQuote.serializer(), it) }.getOrNull() }
}
