package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * Persistent metadata and attribution for a stored picture.
 */
@Serializable
data class WorldPictureEntity(
    val articleId: Long,
    val companionId: Long,
    val fingerprint: String,
    val file: String,
    val width: Int,
    val height: Int,
    val title: String,
    val author: String,
    val credit: String,
    val description: String,
    val license: String,
    val licenseUrl: String,
    val sourceUrl: String,
    val imageUrl: String,
    val fetchedAt: Long,
    val sha256: String
)
