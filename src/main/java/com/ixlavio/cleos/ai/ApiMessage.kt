package com.ixlavio.cleos.ai

/**
 * A chat message as sent to and received from the model API.
 */
data class ApiMessage(
    val role: String,
    val content: String,
    val toolCalls: List<ToolCall> = emptyList(),
    val toolCallId: String? = null,
    val reasoning: String? = null,
    val images: List<String> = emptyList(),
    val spoken: Boolean = false,
    val quoted: String? = null
)
