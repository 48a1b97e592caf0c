package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * A single comment. `authorId` defaults to 0 and `replyTo` to null when absent.
 */
@Serializable
data class FeedComment(
    val id: String,
    val authorId: Long = 0,
    val content: String,
    val createdAt: Long,
    val replyTo: String? = null,
)
