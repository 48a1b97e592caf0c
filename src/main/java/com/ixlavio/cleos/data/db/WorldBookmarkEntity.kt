package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * A saved position inside an article: the character `offset` where the reader stood,
 * plus a text `fingerprint` taken near that point.
 */
@Serializable
data class WorldBookmarkEntity(val id: Long = 0, val companionId: Long, val articleId: Long, val fingerprint: String, val offset: Int, val label: String = "", val createdAt: Long)
