package com.ixlavio.cleos.data

import kotlinx.serialization.json.Json

/** JSON form of a [MessageQuote] as stored in `MessageEntity.quote`; blank or corrupt input decodes to null. */
object MessageQuotes {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(quote: MessageQuote): String = json.encodeToString(MessageQuote.serializer(), quote)

    fun decode(raw: String?): MessageQuote? = if (raw.isNullOrBlank()) null else
        runCatching { json.decodeFromString(MessageQuote.serializer(), raw) }.getOrNull()
}
