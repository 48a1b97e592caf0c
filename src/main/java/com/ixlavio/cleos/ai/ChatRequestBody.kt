package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The Chat Completions request: [thinking] true/false switches thinking on/off (null leaves the
 * model's default), [reasoningEffort] is sent for models that always think, `stream_options` only
 * while [allowUsage], and each sampling value that is set.
 */
internal fun requestBody(
    model: String,
    messages: List<ApiMessage>,
    tools: List<ToolSpec>,
    thinking: Boolean?,
    reasoningEffort: String?,
    allowUsage: Boolean,
    sampling: SamplingParams,
): JsonObject = buildJsonObject {
    put("model", model)
    putJsonArray("messages") {
        for (m in messages) addJsonObject {
            put("role", m.role)
            if (m.images.isEmpty()) {
                put("content", m.content)
            } else {
                putJsonArray("content") {
                    if (m.content.isNotEmpty()) addJsonObject { put("type", "text"); put("text", m.content) }
                    for (url in m.images) addJsonObject {
                        put("type", "image_url")
                        putJsonObject("image_url") { put("url", url) }
                    }
                }
            }
            m.reasoning?.let { put("reasoning_content", it) }
            m.toolCallId?.let { put("tool_call_id", it) }
            if (m.toolCalls.isNotEmpty()) putJsonArray("tool_calls") {
                for (c in m.toolCalls) addJsonObject {
                    put("id", c.id)
                    put("type", "function")
                    putJsonObject("function") { put("name", c.name); put("arguments", c.arguments) }
                    c.googleThoughtSignature?.let { sig ->
                        putJsonObject("extra_content") { putJsonObject("google") { put("thought_signature", sig) } }
                    }
                }
            }
        }
    }
    if (tools.isNotEmpty()) putJsonArray("tools") {
        for (t in tools) addJsonObject {
            put("type", "function")
            putJsonObject("function") {
                put("name", t.name)
                put("description", t.description)
                put("parameters", t.parameters)
            }
        }
    }
    put("stream", true)
    if (allowUsage) putJsonObject("stream_options") { put("include_usage", true) }
    thinking?.let { on -> putJsonObject("thinking") { put("type", if (on) "enabled" else "disabled") } }
    reasoningEffort?.let { put("reasoning_effort", it) }
    sampling.temperature?.let { put("temperature", it) }
    sampling.maxTokens?.let { put("max_tokens", it) }
}
