package com.ixlavio.cleos.ai

/**
 * One retrievable unit for recall, identified by [docKey].
 */
data class RecallDoc(
    val docKey: String,
    val companionId: Long,
    val sourceType: String,
    val timestampMs: Long,
    val speaker: String,
    val content: String,
)
