package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.PhotoCredit
import com.ixlavio.cleos.data.PhotoLibrary
import com.ixlavio.cleos.data.WorldOutside
import com.ixlavio.cleos.data.WorldWebSearch

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * [BrowserPhotoText] contains JVM-testable parsing and validation for the
 * foreground-browser photo source, independent from WebView.
 */
object BrowserPhotoText {
    private val idPattern = Regex("web:[0-9a-f]{16}")
    /**
     * Captures a brace-delimited value of an m attribute that holds no raw double quote.
     */
    private val metaAttrPattern = Regex("""\bm="(\{[^"]+\})"""")
    private val json = Json { ignoreUnknownKeys = true }

    fun validId(id: String): Boolean = idPattern.matches(id)

    fun idFor(thumbUrl: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(thumbUrl.toByteArray(Charsets.UTF_8))
        // First 8 bytes of SHA-256 as lowercase hex is 16 characters, so every id matches
        // idPattern. The same thumbnail URL always gives the same id.
        return "web:" + digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * A candidate thumbnail must remain an ordinary HTTPS URL on port 443 under
     * a Bing host, with no credentials and no fragment.
     */
    fun safeThumbUrl(raw: String): String? {
        // Length and control characters are checked before trimming; an empty field fails here.
        if (raw.length !in 1..1000 || raw.any { it.isISOControl() }) return null
        val url = raw.trim().toHttpUrlOrNull() ?: return null
        val host = url.host.lowercase(Locale.ROOT)
        // The leading dot means a bare bing.com or bing.net host is refused.
        val allowedHost = host.endsWith(".bing.net") || host.endsWith(".bing.com")
        return url.takeIf { it.isHttps && it.port == 443 && it.username.isEmpty() &&
            it.password.isEmpty() && url.fragment == null && allowedHost }?.toString()
    }

    /**
     * Parses Bing Images' `m` metadata attributes. HTML outside that attribute
     * is deliberately ignored, so result markup or ads cannot become
     * attacker-selected image URLs.
     */
    fun parseHtml(html: String, fallbackQuery: String): List<PhotoCandidate> = metaAttrPattern.findAll(html)
        .mapNotNull { match ->
            val metadata = WorldOutside.plain(match.groupValues[1])
            // Malformed JSON or a non-object value drops the candidate.
            val obj = runCatching { json.parseToJsonElement(metadata) as? JsonObject }.getOrNull()
                ?: return@mapNotNull null
            val thumb = safeThumbUrl(obj.textField("turl")) ?: return@mapNotNull null
            val rawPage = obj.textField("purl")
            // The page URL has no host restriction and loses its fragment. If it is unusable, a
            // search URL built from the URL-encoded trimmed query is used instead.
            val pageUrl = rawPage.toHttpUrlOrNull()
                ?.takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() }
                ?.newBuilder()
                ?.fragment(null)
                ?.build()
                ?.toString()
                ?: "https://cn.bing.com/images/search?q=${URLEncoder.encode(fallbackQuery.trim(), "UTF-8")}"
            val site = WorldWebSearch.siteNameFor(pageUrl)
            // Collapses runs of control characters or whitespace to one space and caps at 160
            // characters.
            val title = obj.textField("t").replace(Regex("[\\p{Cc}\\s]+"), " ").trim().take(160)
                .ifBlank { "$fallbackQuery · 网页图片" }
            // Duplicates by id are removed afterwards, and at most 6 are kept.
            PhotoCandidate(
                id = idFor(thumb),
                credit = PhotoCredit(
                    title = title,
                    creator = site,
                    pageUrl = pageUrl,
                    license = "浏览器网页搜图",
                    licenseUrl = pageUrl,
                ),
                library = PhotoLibrary.Web,
                previews = listOf(thumb),
            )
        }
        .distinctBy { it.id }
        .take(6)
        .toList()

    /**
     * A missing key or JSON null yields an empty string.
     */
    private fun JsonObject.textField(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
}
