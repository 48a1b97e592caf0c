package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.WorldArticleEntity
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Web search from the TA's phone browser: the search page, and the pages kept from it. */
object WorldWebSearch {
    /** A page a web search turned up: its title, address, site name and the summary kept. */
    data class WebEntry(val title: String, val url: String, val site: String, val summary: String) {
        fun article(taId: Long, query: String, now: Long): WorldArticleEntity {
            val content = WorldReading.normalize(summary)
            return WorldArticleEntity(
                companionId = taId, title = title.take(120), source = site, content = content,
                fingerprint = WorldReading.fingerprint(content), createdAt = now, space = "outside",
                originUrl = url, searchQuery = query,
            )
        }
    }

    /** The search page for [query]. */
    fun bing(query: String): String =
        "https://cn.bing.com/search".toHttpUrl().newBuilder().addQueryParameter("q", query).build().toString()

    /** An https page (not a search engine's own page) that a web search may keep. */
    fun validWebUrl(raw: String): Boolean =
        WorldOutside.validUrl(raw) && raw.toHttpUrlOrNull()?.let { it.isHttps && !it.host.endsWith("bing.com") } == true

    /** A short name for the site of [url]: its host without "www.", or "网页" when there is none. */
    fun siteNameFor(url: String): String =
        url.toHttpUrlOrNull()?.host?.removePrefix("www.")?.takeIf { it.isNotEmpty() } ?: "网页"
}
