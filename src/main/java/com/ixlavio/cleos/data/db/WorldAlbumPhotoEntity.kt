/*
 * Holds one album photo's file, pixel size, SHA-256 hash, caption and owning companion.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input when decoded.
 */
@Serializable
data class WorldAlbumPhotoEntity(
    val id: Long = 0,
    val companionId: Long,
    val file: String,
    val width: Int,
    val height: Int,
    val sha256: String,
    val caption: String = "",
    val createdAt: Long,
    val fromGallery: Boolean = false
)
