/*
 * Saves up to three web results for taId as outside articles, or updates searchQuery on an article
 * whose URL is already stored.
 */
package com.ixlavio.cleos

import com.ixlavio.cleos.data.WorldWebSearch

internal suspend fun AppContainer.saveWebEntries(taId: Long, entries: List<WorldWebSearch.WebEntry>, now: Long, q: String) {
    val dao = db.world()
    val existing = dao.articles(taId)
    val seenUrls = existing.filter { it.space == "outside" }.map { it.originUrl }.toMutableSet()
    val seenText = existing.map { it.fingerprint }.toMutableSet()
    // Room left under the 60-article outside cap; for example, 58 stored gives 2, so a third new
    // entry is dropped.
    var budget = (60 - seenUrls.size).coerceAtLeast(0)
    for (r in entries.take(3)) {
        val prior = existing.firstOrNull { it.space == "outside" && it.originUrl == r.url }
        if (prior != null) {
            dao.update(prior.copy(searchQuery = q))
        } else {
            val a = r.article(taId, q, now)
            // The duplicate-text check spans every space, not only outside.
            if (a.fingerprint !in seenText && budget != 0) {
                dao.add(a); seenUrls.add(a.originUrl); seenText.add(a.fingerprint); budget--
            }
        }
    }
}
