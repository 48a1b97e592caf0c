/*
 * Serializable record linking a topic, article and companion by their ids, with an integer
 * position.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

@Serializable
data class WorldJourneyItemEntity(
    val topicId: Long,
    val articleId: Long,
    val companionId: Long,
    val position: Int,
)
