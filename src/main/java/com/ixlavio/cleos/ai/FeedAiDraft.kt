/*
 * Serializable draft with required content, plus an optional source index and photo query.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedAiDraft(
    val content: String,
    val sourceIndex: Int? = null,
    val photoQuery: String? = null,
)
