package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; companionId, title, author, reason, identity,
 * runId and createdAt must always be present.
 */
@Serializable
data class WorldWishEntity(
    val id: Long = 0,
    val companionId: Long,
    val title: String,
    val author: String,
    val reason: String,
    val identity: String,
    val runId: String,
    val createdAt: Long,
    val status: String = "pending",
    val handledAt: Long? = null,
    val articleId: Long? = null,
    /**
     * Catalog-matching fields: [catalogKey] is the match key and [catalogTitle] / [catalogAuthor]
     * its readable form; all three default to empty. [verifiedAt] is null until set.
     */
    val catalogKey: String = "",
    val catalogTitle: String = "",
    val catalogAuthor: String = "",
    val verifiedAt: Long? = null,
)
