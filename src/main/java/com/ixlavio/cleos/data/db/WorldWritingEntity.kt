/*
 * Holds one serializable writing record tied to a companion and a run, with its kind, title,
 * content and creation timestamp.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

@Serializable
data class WorldWritingEntity(
    val id: Long = 0,
    val companionId: Long,
    val runId: String,
    val kind: String,
    val title: String,
    val content: String,
    val createdAt: Long,
)
