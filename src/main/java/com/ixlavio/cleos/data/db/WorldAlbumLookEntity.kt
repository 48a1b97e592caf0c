package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * A look recorded for a photo in the world album, with the question that prompted it.
 */
@Serializable
data class WorldAlbumLookEntity(
    val id: Long = 0,
    val companionId: Long,
    val photoId: Long,
    val photoSha256: String,
    val runId: String,
    val content: String,
    val question: String,
    val createdAt: Long,
)
