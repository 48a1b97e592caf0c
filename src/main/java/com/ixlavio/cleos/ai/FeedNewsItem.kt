/*
 * One news entry; publishedAt is a Long timestamp and category defaults to empty.
 */
package com.ixlavio.cleos.ai

data class FeedNewsItem(
    val title: String,
    val url: String,
    val summary: String,
    val publishedAt: Long,
    val source: String,
    val category: String = "",
)
