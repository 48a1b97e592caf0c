package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** A feed post forwarded into a chat: which post, who wrote it, to which TA, its text and pictures. */
@Serializable
data class FeedShare(
    val postId: Long,
    val author: String,
    val taId: Long,
    val caption: String,
    val images: List<MessageImage> = emptyList(),
)
