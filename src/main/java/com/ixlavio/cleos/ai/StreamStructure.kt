/*
 * Accumulates counts and key sets across the chunks of one streamed chat completion and renders
 * them as a single diagnostic line. Each parsed chunk goes to record, and an unparseable one goes
 * to invalidChunk. Both bump the chunk counter, and diagnostic reads the running totals at any
 * time. Sorted sets keep key lists alphabetical and free of duplicates, so repeated chunks add no
 * new keys.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Counts the wire structure of a streamed chat completion — *which* `delta`/`message`
 * keys appear and how many tool-call fragments arrive. Kept number/key-only: no model
 * text, tool arguments, or call ids are retained (only fixed field names and a small
 * set of finish reasons).
 */
class StreamStructure {
    private var chunks = 0
    private var invalid = 0
    /**
     * roots, deltas and messages only ever receive names listed in rootFields or payloadFields, so
     * unlisted keys never reach the output.
     */
    private val roots = sortedSetOf<String>()
    private val deltas = sortedSetOf<String>()
    private val messages = sortedSetOf<String>()
    private var toolChunks = 0
    private var namedChunks = 0
    /**
     * Counts tool-call entries found under any choice after index 0.
     */
    private var nonFirst = 0
    private var legacy = 0
    private var otherShapes = 0
    private val finishes = sortedSetOf<String>()
    /**
     * Sums string lengths across all chunks, so text length accumulates rather than being
     * overwritten.
     */
    private var contentChars = 0L
    private var reasoningChars = 0L

    private val rootFields = setOf("choices", "id", "object", "created", "model", "usage", "error", "type", "content", "delta", "tool_calls")
    private val payloadFields = setOf("role", "content", "tool_calls", "reasoning_content", "reasoning", "thinking", "reasoning_text", "thought", "function_call", "refusal")
    /**
     * Any finish reason outside this set is recorded as "other".
     */
    private val finishValues = setOf("stop", "tool_calls", "length", "content_filter", "function_call")

    /**
     * Invalid chunks still count toward chunks, so chunks minus invalidChunks gives the number of
     * recorded chunks.
     */
    fun invalidChunk() { chunks++; invalid++ }

    fun record(root: JsonObject) {
        chunks++
        roots += root.keys.filter { it in rootFields }
        (root["choices"] as? JsonArray)?.forEachIndexed { index, element ->
            (element as? JsonObject)?.let { choice ->
                (choice["finish_reason"] as? JsonPrimitive)?.contentOrNull?.let { reason ->
                    finishes += (if (reason in finishValues) reason else "other")
                }
                // Applies the same counting to a streaming delta and to a full message; a choice
                // lacking one of them skips only that one.
                listOf("delta" to deltas, "message" to messages).forEach { (name, wire) ->
                    val payload = choice[name] as? JsonObject ?: return@forEach
                    wire += payload.keys.filter { it in payloadFields }
                    val calls = payload["tool_calls"]
                    // A tool_calls value that is present but not an array, such as an object or a
                    // string, is counted here and adds zero to toolChunks.
                    if (calls != null && calls != JsonNull && calls !is JsonArray) otherShapes++
                    val list = calls as? JsonArray
                    val count = list?.size ?: 0
                    toolChunks += count
                    if (index > 0) nonFirst += count
                    // For example, three entries where only the first has a non-empty function
                    // name add 3 to toolChunks and 1 to namedChunks.
                    namedChunks += (list?.count { call ->
                        val fn = (call as? JsonObject)?.get("function") as? JsonObject
                        val nm = (fn?.get("name") as? JsonPrimitive)?.contentOrNull
                        !nm.isNullOrEmpty()
                    } ?: 0)
                    val fc = payload["function_call"]
                    // Counts payloads carrying a non-null function_call, not individual calls.
                    if (fc != null && fc != JsonNull) legacy++
                    contentChars += (payload["content"] as? JsonPrimitive)?.contentOrNull?.length ?: 0
                    // The first reasoning field present wins.
                    reasoningChars += ((payload["reasoning_content"] as? JsonPrimitive)?.contentOrNull
                        ?: (payload["reasoning"] as? JsonPrimitive)?.contentOrNull
                        ?: (payload["thinking"] as? JsonPrimitive)?.contentOrNull
                        ?: (payload["reasoning_text"] as? JsonPrimitive)?.contentOrNull
                        ?: (payload["thought"] as? JsonPrimitive)?.contentOrNull
                        )?.length ?: 0
                }
            }
        }
    }

    /**
     * pendingCalls comes from the caller and is echoed verbatim, because this class does not track
     * it.
     */
    fun diagnostic(pendingCalls: Int): String =
        "chunks=$chunks invalidChunks=$invalid rootKeys=${roots.joinToString(",")} " +
            "deltaKeys=${deltas.joinToString(",")} messageKeys=${messages.joinToString(",")} " +
            "toolChunks=$toolChunks namedToolChunks=$namedChunks nonFirstToolChunks=$nonFirst " +
            "otherToolShapes=$otherShapes legacyCalls=$legacy pendingCalls=$pendingCalls " +
            "finish=${finishes.joinToString(",")} " +
            "contentChars=$contentChars reasoningChars=$reasoningChars"
}
