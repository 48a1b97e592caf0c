package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * One message in a group conversation's shared transcript.
 *
 * `mentions` defaults to an empty JSON array and `toolTrace` to an empty
 * JSON object.
 */
@Serializable
data class GroupMessageEntity(
    val id: Long = 0,
    val groupId: Long,
    val role: String,
    val content: String,
    val createdAt: Long,
    val speakerId: Long? = null,
    val speakerName: String = "",
    val speakerAvatar: String? = null,
    val speakerEmoji: String? = null,
    val turnId: Long? = null,
    val status: String = "sent",
    val error: String? = null,
    val mentions: String = "[]",
    val toolTrace: String = "{}",
    val images: String? = null,
    val audio: String? = null,
)
