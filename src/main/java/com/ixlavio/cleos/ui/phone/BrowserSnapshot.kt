/*
 * Groups the browser's search queries with its visited-article history in one value.
 */
package com.ixlavio.cleos.ui.phone

data class BrowserSnapshot(
    val searches: List<BrowserSearchItem>,
    val history: List<BrowserHistoryItem>,
)
