package com.ixlavio.cleos.ai

import kotlinx.serialization.json.Json

/** Stores a [SecretRequest] in a message's text. */
object SecretRequests {
    fun encode(request: SecretRequest): String = Json.encodeToString(SecretRequest.serializer(), request)

    /** Null for text that is not a stored request. */
    fun decode(raw: String): SecretRequest? = runCatching { Json.decodeFromString(SecretRequest.serializer(), raw) }.getOrNull()
}
