package com.ixlavio.cleos.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Reads the JSON arguments the model sends with a tool call. */
object ToolArgs {
    /** The arguments as an object; null when they are not a JSON object. */
    fun parse(raw: String): JsonObject? =
        runCatching { Json.parseToJsonElement(raw.ifBlank { "{}" }) as? JsonObject }.getOrNull()

    /** A string (or number written as text) under [key]; null when absent. */
    fun text(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

    /** A message or record id given as a number or as digits in a string. */
    fun id(element: JsonElement?): Long? {
        val p = element as? JsonPrimitive ?: return null
        return p.longOrNull ?: p.contentOrNull?.trim()?.removePrefix("#")?.toLongOrNull()
    }
}
