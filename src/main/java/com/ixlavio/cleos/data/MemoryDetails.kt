/*
 * Converts a memory's details to and from a JSON string array. MemoryContext hashes each decoded
 * entry into a detail target.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object MemoryDetails {
    private val json = Json { ignoreUnknownKeys = true }
    private val list = ListSerializer(String.serializer())
    /** 明细为空或无法解析时返回空列表。 */
    fun decode(raw: String?): List<String> = raw?.takeIf(String::isNotBlank)?.runCatching { json.decodeFromString(list, this) }?.getOrDefault(emptyList()) ?: emptyList()
    fun encode(details: List<String>): String = json.encodeToString(list, details)
}
