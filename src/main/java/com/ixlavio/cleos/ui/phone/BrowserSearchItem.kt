package com.ixlavio.cleos.ui.phone

/** One search query in the browser, with the time it was made. */
data class BrowserSearchItem(
    val query: String,
    val timeAt: Long,
)
