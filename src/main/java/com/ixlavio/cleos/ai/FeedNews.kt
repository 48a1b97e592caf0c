package com.ixlavio.cleos.ai

import android.util.Xml
import com.ixlavio.cleos.data.AppSettings
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/** News for companions' posts: the items of the RSS / Atom feeds the user set (settings feedRssUrl, feedNewsSources). */
class FeedNews(private val http: OkHttpClient) {
    suspend fun fetch(sources: List<FeedNewsSource>): FeedNewsBatch = withContext(Dispatchers.IO) {
        val items = mutableListOf<FeedNewsItem>()
        var failed = 0
        sources.forEach { source ->
            try { items += read(source) } catch (e: CancellationException) { throw e } catch (e: Exception) { failed++ }
        }
        FeedNewsBatch(
            items.distinctBy { it.url }.sortedByDescending { it.publishedAt },
            listOf(FeedNewsStatus("读到了资讯", sources.size - failed), FeedNewsStatus("读取失败", failed)).filter { it.count > 0 },
        )
    }

    private fun read(source: FeedNewsSource): List<FeedNewsItem> {
        val body = http.newCall(Request.Builder().url(source.url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            response.body.string()
        }
        val parser = Xml.newPullParser()
        parser.setInput(body.reader())
        val items = mutableListOf<FeedNewsItem>()
        var fields: MutableMap<String, String>? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val name = parser.name?.substringAfter(':')
            when (parser.eventType) {
                XmlPullParser.START_TAG -> when {
                    name == "item" || name == "entry" -> fields = mutableMapOf()
                    fields == null -> Unit
                    name == "link" && parser.getAttributeValue(null, "href") != null -> if ((parser.getAttributeValue(null, "rel") ?: "alternate") == "alternate") fields.putIfAbsent("link", parser.getAttributeValue(null, "href"))
                    else -> if (parser.next() == XmlPullParser.TEXT) parser.text.trim().takeIf { it.isNotEmpty() }?.let { fields.putIfAbsent(name.orEmpty(), it) }
                }
                XmlPullParser.END_TAG -> if (name == "item" || name == "entry") {
                    fields?.let { f ->
                        val title = f["title"] ?: return@let
                        items += FeedNewsItem(
                            title = title.take(200),
                            url = f["link"] ?: f["guid"] ?: f["id"] ?: source.url,
                            summary = (f["description"] ?: f["summary"] ?: f["content"]).orEmpty().replace(Regex("<[^>]*>"), "").trim().take(500),
                            publishedAt = date(f["pubDate"] ?: f["published"] ?: f["updated"] ?: f["date"]),
                            source = source.name,
                            category = f["category"].orEmpty(),
                        )
                    }
                    fields = null
                }
            }
        }
        return items
    }

    private fun date(raw: String?): Long = raw?.let {
        runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
            .recoverCatching { _ -> OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
    } ?: 0L

    companion object {
        /** The feed addresses in the settings, separated by spaces, commas or lines. */
        fun sources(s: AppSettings): List<FeedNewsSource> = (s.feedRssUrl + "\n" + s.feedNewsSources)
            .split(Regex("[\\s,，]+")).filter { it.startsWith("http") }.distinct()
            .map { FeedNewsSource(it, it.toHttpUrlOrNull()?.host ?: it) }
    }
}
