/*
 * Saves a chosen web photo's page as an outside-space world article for taId. It skips pages
 * already stored and stops once 60 outside articles exist.
 */
package com.ixlavio.cleos

import com.ixlavio.cleos.ai.PhotoCandidate
import com.ixlavio.cleos.data.WorldReading
import com.ixlavio.cleos.data.db.WorldArticleEntity

internal suspend fun AppContainer.savePhotoArticle(taId: Long, pageUrl: String, top: PhotoCandidate, summary: String, now: Long, cleanQ: String) {
    val dao = db.world()
    val existing = dao.articles(taId).filter { it.space == "outside" }
    val seenUrls = existing.map { it.originUrl }.toSet()
    // Only outside articles count here, so with 60 stored nothing is added, even for a new URL.
    if (pageUrl in seenUrls || seenUrls.size >= 60) return
    // Title and creator are cut to 120 and 60 characters, and a blank result falls back to a
    // default.
    val title = top.credit.title.take(120).ifBlank { "搜图：$cleanQ" }
    val creator = top.credit.creator.take(60).ifBlank { "网页图片" }
    val fingerprint = WorldReading.fingerprint(summary)
    dao.add(WorldArticleEntity(
        taId = taId,
        title = title,
        source = creator,
        content = summary,
        fingerprint = fingerprint,
        readAt = now,
        contentLength = summary.length,
        updatedAt = now,
        space = "outside",
        originUrl = pageUrl,
        query = cleanQ
    ))
}
