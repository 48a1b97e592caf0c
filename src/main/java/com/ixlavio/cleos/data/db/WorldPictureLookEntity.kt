/*
 * Serializable record linking a companion, article and picture hash with its run id, content and
 * question.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

@Serializable
data class WorldPictureLookEntity(
    val id: Long = 0,
    val companionId: Long,
    val articleId: Long,
    val pictureSha256: String,
    val runId: String,
    val content: String,
    val question: String,
    val createdAt: Long,
)
