/*
 * Serializable topic record tied to a companion id, whose id defaults to 0 when omitted at
 * construction or in decoded input.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

@Serializable
data class WorldJourneyTopicEntity(
    val id: Long = 0,
    val companionId: Long,
    val title: String,
    val kind: String,
    val createdAt: Long,
    val updatedAt: Long,
)
