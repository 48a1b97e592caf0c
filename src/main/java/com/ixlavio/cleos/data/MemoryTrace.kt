package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** One memory trace pointing back to a message. [quoted] marks a quoted
 * trace; [quoteStart] and [quoteEnd] default to 0. */
@Serializable
data class MemoryTrace(
    val target: String,
    val conversationId: Long,
    val messageId: Long,
    val messageHash: String,
    val at: Long,
    val role: String,
    val quoted: Boolean = false,
    val quoteStart: Int = 0,
    val quoteEnd: Int = 0,
)
