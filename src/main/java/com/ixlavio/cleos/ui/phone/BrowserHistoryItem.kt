package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.data.db.WorldArticleEntity

/**
 * One article in the browser history, with a preview and count of its notes and the time it was visited.
 */
data class BrowserHistoryItem(
    val article: WorldArticleEntity,
    val notePreview: String,
    val noteCount: Int,
    val timeAt: Long,
)
