package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** What a chat request asked for, for the diagnostics log, and which feature to drop after a refusal. */
object ChatCompatibility {
    /** The request's shape (no message text): model, counts and switches. */
    fun diagnostic(body: JsonObject): String {
        val messages = body["messages"] as? JsonArray
        val tools = body["tools"] as? JsonArray
        return "model=" + ((body["model"] as? JsonPrimitive)?.contentOrNull ?: "none") +
            " thinking=" + (body["thinking"]?.let { "set" } ?: body["reasoning_effort"]?.let { "effort" } ?: "default") +
            " toolsPresent=" + (tools != null && tools.isNotEmpty()) +
            " tools=" + (tools?.size ?: 0) +
            " assistants=" + (messages?.count { (it as? JsonObject)?.get("role")?.let { r -> (r as? JsonPrimitive)?.contentOrNull } == "assistant" } ?: 0)
    }

    /** [diagnostic] of a refused request with the status and the kind of refusal. */
    fun diagnostic(body: JsonObject, status: Int, responseBody: String): String =
        "status=$status " + diagnostic(body) + " category=" + (refused(responseBody)?.name?.lowercase() ?: "other")

    /** The feature to leave out when retrying after [error]; null when none applies. */
    fun fallback(error: ChatException, toolsOffered: Boolean, photosOffered: Boolean, thinking: Boolean): RequestFeature? {
        if (error.status !in ChatClient.REFUSED) return null
        return when (error.rejectedFeature) {
            RequestFeature.Tools -> RequestFeature.Tools.takeIf { toolsOffered }
            RequestFeature.Images -> RequestFeature.Images.takeIf { photosOffered }
            RequestFeature.Thinking -> RequestFeature.Thinking.takeIf { thinking }
            null -> null
        }
    }

    /** The feature a refusal text names. */
    internal fun refused(text: String): RequestFeature? {
        val t = text.lowercase()
        return when {
            "tool" in t || "function" in t -> RequestFeature.Tools
            "image" in t || "vision" in t || "multimodal" in t -> RequestFeature.Images
            "thinking" in t || "reasoning" in t -> RequestFeature.Thinking
            else -> null
        }
    }
}
