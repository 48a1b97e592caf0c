/*
 * Serializable reaction whose content defaults to empty text and like to false.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedAiReaction(
    val content: String = "",
    val like: Boolean = false,
)
