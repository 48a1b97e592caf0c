/*
 * Holds one message of a conversation as an immutable, serializable value: role, content and
 * creation time are required, and other fields carry optional extras such as tool calls, media,
 * reactions and linked ids.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding, so a missing id becomes 0, missing extras
 * null, and missing flags false.
 */
@Serializable
data class MessageEntity(
    val id: Long = 0,
    val conversationId: Long,
    val role: String,
    val content: String,
    val createdAt: Long,
    val error: String? = null,
    val toolCalls: String? = null,
    val reasoning: String? = null,
    val toolCallId: String? = null,
    val note: String? = null,
    val images: String? = null,
    val audio: String? = null,
    val thought: String? = null,
    val quote: String? = null,
    val proactive: Boolean = false,
    val reactions: String? = null,
    val call: Long? = null,
    val diaryRequestId: Long? = null,
    val feedShare: String? = null,
    val usage: String? = null,
    val letterId: Long? = null,
    val letterRequested: Boolean = false,
)
