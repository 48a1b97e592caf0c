/*
 * Converts tool-call lists to and from JSON; transient thought signatures do not survive the round
 * trip.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** 工具调用列表的 JSON 序列化；解析失败时返回空列表。 */
object ToolCallCodec {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(calls: List<ToolCall>): String =
        json.encodeToString(ListSerializer(ToolCall.serializer()), calls)

    /**
     * Null, blank or malformed input yields an empty list instead of throwing.
     */
    fun decode(raw: String?): List<ToolCall> =
        if (raw.isNullOrBlank()) emptyList()
        else runCatching {
            json.decodeFromString(ListSerializer(ToolCall.serializer()), raw)
        }.getOrDefault(emptyList())
}
