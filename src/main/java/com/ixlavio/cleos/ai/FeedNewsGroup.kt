/*
 * Named set of news sources, with an optional search query defaulting to empty.
 */
package com.ixlavio.cleos.ai

data class FeedNewsGroup(val id: String, val label: String, val description: String, val feeds: List<FeedNewsSource>, val searchQuery: String = "")
