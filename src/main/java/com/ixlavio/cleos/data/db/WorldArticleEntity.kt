package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * An article the user can read, scoped per companion and identified by a [fingerprint].
 * Items with a non-empty [searchQuery] are pending search results.
 */
@Serializable
data class WorldArticleEntity(
    val id: Long = 0,
    val companionId: Long,
    val title: String,
    val source: String,
    val content: String,
    val fingerprint: String,
    val createdAt: Long,
    val readOffset: Int = 0,        // resume position in the reading view
    val readAt: Long? = null,       // when the article was read; null if unread
    val space: String = "study",
    val originUrl: String = "",     // the source URL; "" if none
    val published: String = "",     // the source's reported date; "" if unknown
    val searchQuery: String = "",   // set for pending search results
)
