package com.ixlavio.cleos.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object MessageAudios {

    /**
     * Stored strings with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Encode an audio ref as a JSON string. */
    fun encode(audio: MessageAudio): String = json.encodeToString(audio)

    /** Decode a packed string. Returns null for null / blank / corrupt input
     * rather than throwing. */
    fun decode(raw: String?): MessageAudio? = if (raw.isNullOrBlank()) null else try {
        // Without file or ms this throws, since neither has a default.
        json.decodeFromString<MessageAudio>(raw)
    } catch (e: Throwable) {
        null
    }
}
