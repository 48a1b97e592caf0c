package com.ixlavio.cleos.ai

/**
 * One retrieval result: the matched [doc], its relevance [score], and [matchedBy],
 * which tells how it was matched.
 */
data class RecallHit(
    val doc: RecallDoc,
    val score: Double,
    val matchedBy: String,
)
