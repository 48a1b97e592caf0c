/*
 * Converts usage records to and from stored JSON text, turns provider usage objects into a
 * UsageStep, and formats token counts for display. Parsing reads every field through parseNum, so
 * a missing key or a value that is not a JSON integer counts as absent.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Thin helpers around [MessageUsage]'s JSON blob serialization.
 */
object MessageUsages {
    /**
     * Unknown keys are ignored, so extra fields in the stored text do not cause decoding to fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(usage: MessageUsage): String = json.encodeToString(usage)

    fun decode(raw: String?): MessageUsage? {
        if (raw.isNullOrBlank()) return null
        // Malformed or mismatched JSON yields null instead of throwing.
        return try { json.decodeFromString<MessageUsage>(raw) } catch (_: Throwable) { null }
    }

    /** Parse a wire `usage` JSON object into a [UsageStep]. Returns null if nothing usable. */
    fun parse(usage: JsonElement?): UsageStep? {
        val u = usage as? JsonObject ?: return null
        val promptDetails = u["prompt_tokens_details"] as? JsonObject
        val completionDetails = u["completion_tokens_details"] as? JsonObject
        // Either key naming is accepted, and the object is treated as unusable only when both
        // counts are absent.
        val promptTokens = parseNum(u, "prompt_tokens") ?: parseNum(u, "input_tokens")
        val completionTokens = parseNum(u, "completion_tokens") ?: parseNum(u, "output_tokens")
        if (promptTokens == null && completionTokens == null) return null

        val anthropicCacheRead = parseNum(u, "cache_read_input_tokens")
        // The first source present wins, in the order shown.
        val cached =
            parseNum(promptDetails, "cached_tokens") ?:
            parseNum(u, "prompt_cache_hit_tokens") ?:
            parseNum(u, "cached_tokens") ?: anthropicCacheRead
        val reasoning = parseNum(completionDetails, "reasoning_tokens") ?: parseNum(u, "reasoning_tokens")
        // Cache reads are added to the prompt count only when the payload has no `prompt_tokens`
        val promptTotal = (promptTokens ?: 0L) + if (parseNum(u, "prompt_tokens") == null && anthropicCacheRead != null) anthropicCacheRead else 0L

        return UsageStep(
            prompt = promptTotal,
            completion = completionTokens ?: 0L,
            cached = cached,
            reasoning = reasoning,
        )
    }

    private fun parseNum(o: JsonObject?, key: String): Long? =
        (o?.get(key) as? JsonPrimitive)?.longOrNull

    /** Short integer formatting for tight badge slots (e.g. `9,430` / `12.4k`). */
    fun short(n: Long): String = when {
        // For example, 9430 gives 9,430, 12400 gives 12.4k and 2500000 gives 2.50M, with
        // separators following the default locale.
        n < 10_000 -> String.format("%,d", n)
        n < 1_000_000 -> "${"%.1f".format(n / 1_000.0)}k"
        else -> "${"%.2f".format(n / 1_000_000.0)}M"
    }
}
