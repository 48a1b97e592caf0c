@file:JvmName("StreamParserKt")

package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** 思维链闭标签（不分大小写比对）. */
internal val CLOSERS = listOf("</think>", "</thinking>", "</thought>")

/** 取 error 事件里的人话：有 message 字段拿它，否则返回整段 JSON 文本。 */
fun errorText(e: JsonElement): String =
    (e as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull
        ?: e.toString()
