/*
 * Holds fetched news items together with the status entries reported alongside them.
 */
package com.ixlavio.cleos.ai

data class FeedNewsBatch(
    val items: List<FeedNewsItem>,
    val statuses: List<FeedNewsStatus>,
)
