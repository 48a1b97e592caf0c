package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * Like and review state for a single item, keyed by `taId`.
 */
@Serializable
data class FeedInteraction(
    val taId: Long,
    val liked: Boolean = false,
    val reviewed: List<String> = emptyList(),
)
