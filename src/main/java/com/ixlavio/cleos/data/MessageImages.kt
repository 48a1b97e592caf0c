package com.ixlavio.cleos.data

import kotlinx.serialization.json.Json

/**
 * JSON encode/decode for a message's image list. Blank or malformed
 * input decodes to an empty list.
 */
object MessageImages {

    /**
     * Unknown keys in the stored JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(images: List<MessageImage>): String? {
        // Empty lists encode to null rather than "[]", and decode maps null back to an empty list.
        if (images.isEmpty()) return null
        return json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(MessageImage.serializer()),
            images,
        )
    }

    fun decode(raw: String?): List<MessageImage> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(MessageImage.serializer()),
                raw,
            )
        }.getOrDefault(emptyList())
    }
}
