package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * A note saved by a companion from an article.
 *
 * It keeps both the [question] and the cited [quote], plus the
 * companion's full [content].
 */
@Serializable
data class WorldNoteEntity(
    val id: Long = 0,
    val companionId: Long,
    val articleId: Long,
    val runId: String,
    val content: String,
    val question: String,
    val quote: String,
    val quoteStart: Int?,
    val fromOffset: Int,
    val toOffset: Int,
    val createdAt: Long,
)
