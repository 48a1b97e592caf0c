/*
 * Per-companion, per-day record counting attempts; the token and the picture and album ids are
 * optional, and space defaults to "study".
 */
package com.ixlavio.cleos.data.db

data class WorldReadingStateEntity(
    val companionId: Long,
    val day: Long,
    val attempts: Int,
    val token: String? = null,
    val status: String = "",
    val failureCode: String = "",
    val space: String = "study",
    val pictureArticleId: Long? = null,
    val albumPhotoId: Long? = null,
)
