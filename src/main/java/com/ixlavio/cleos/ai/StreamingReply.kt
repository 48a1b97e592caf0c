package com.ixlavio.cleos.ai

/** A snapshot of the in-progress streamed reply. */
data class StreamingReply(
    val conversationId: Long,
    val text: String,
    val thinking: Boolean,
    val savedId: Long? = null,
    val activity: String? = null,
    val finished: Boolean = false,
    val asking: McpAsk?  = null,
    // Streamed reasoning text.
    val thought: String = "",
    // Milliseconds spent reasoning; null when not set.
    val thoughtMs: Long? = null,
    val error: String? = null,
    val awaitingThinking: Boolean = false,
)
