package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * Records that a companion's letter has been dispatched, identified by its [origin],
 * the [companionId] and the [letterId]. [requestMessageId] is optional and defaults to null.
 */
@Serializable
data class LetterDispatchEntity(
    val origin: String,
    val companionId: Long,
    val letterId: Long,
    val createdAt: Long,
    val requestMessageId: Long? = null
)
