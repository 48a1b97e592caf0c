/*
 * Holds one world activity entry as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * Because targetTaId has a default, decoded input may omit it and it becomes null.
 */
@Serializable
data class WorldActivityEvent(
    val seq: Long,
    val scope: WorldActivityScope,
    val actorId: Long,
    val actorName: String,
    val targetTaId: Long? = null,
    val kind: String,
    val summary: String,
    val createdAt: Long,
)
