/*
 * Looks up a search term on the Chinese Wikipedia API and turns the answer into at most three
 * Entry values of title, article URL and intro extract. search validates the term through query,
 * builds the request with url, and fetches it asynchronously as a cancellable coroutine. The
 * response body is capped at MAX_BYTES before parse checks its UTF-8 and nesting depth and reads
 * the JSON. Each page is then filtered on its namespace, id, title, URL and extract.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.WorldOutside.Entry
import com.ixlavio.cleos.data.WorldOutside.Source
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The default client never follows redirects, so a response from any other host is never read, and
 * a whole call is capped at 20 seconds.
 */
class WorldTopicSearch(private val client: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false).followSslRedirects(false).callTimeout(20, TimeUnit.SECONDS).build()
) {
    suspend fun search(raw: String): List<Entry> = suspendCancellableCoroutine { cont ->
        val call = client.newCall(Request.Builder().url(url(raw))
            .header("Accept", "application/json")
            .header("User-Agent", "Cleos-Outside/1.0 (https://project.example/)")
            .build())
        // Cancelling the coroutine also cancels the HTTP call, and the isActive checks in both
        // callbacks keep a late callback from resuming it a second time.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(nativeCall: Call, e: IOException) { if (cont.isActive) cont.resumeWithException(e) }
            override fun onResponse(nativeCall: Call, response: Response) {
                try {
                    val entries = response.use {
                        check(it.isSuccessful) { "百科检索暂时不可用" }
                        val source = requireNotNull(it.body).source()
                        // This buffers at most one byte past the limit, so a body of exactly
                        // 131072 bytes passes and one of 131073 is refused without reading the
                        // rest of the stream.
                        source.request(MAX_BYTES + 1)
                        require(source.buffer.size <= MAX_BYTES) { "检索结果过大" }
                        // Because the buffer holds no more than MAX_BYTES, the source was
                        // exhausted, and readByteArray returns only the bytes already buffered.
                        parse(source.readByteArray())
                    }
                    if (cont.isActive) cont.resume(entries)
                } catch (e: Exception) { if (cont.isActive) cont.resumeWithException(e) }
            }
        })
    }

    companion object {
        const val SOURCE = "维基百科"
        val source = Source("wikipedia", SOURCE, "https://zh.wikipedia.org/", "中文百科导言摘要")
        const val MAX_QUERY = 160
        const val MAX_BYTES = 128L * 1024L

        /**
         * The term is checked untrimmed, so leading and trailing spaces count toward the 160
         * chars. A lone surrogate or a control character is rejected, and "  cat " is returned as
         * "cat".
         */
        fun query(raw: String): String {
            if (raw.isBlank() || raw.length > MAX_QUERY || raw.any(Char::isISOControl) || raw.indices.any { index ->
                    when {
                        Character.isHighSurrogate(raw[index]) -> index + 1 >= raw.length || !Character.isLowSurrogate(raw[index + 1])
                        Character.isLowSurrogate(raw[index]) -> index == 0 || !Character.isHighSurrogate(raw[index - 1])
                        else -> false
                    }
                }) throw IllegalArgumentException("请填写 1–160 字的检索词")
            return raw.trim()
        }

        internal fun url(raw: String) = "https://zh.wikipedia.org/w/api.php".toHttpUrl().newBuilder()
            .addQueryParameter("action", "query").addQueryParameter("generator", "search")
            .addQueryParameter("gsrsearch", query(raw)).addQueryParameter("gsrnamespace", "0")
            .addQueryParameter("gsrlimit", "3").addQueryParameter("prop", "extracts|info")
            .addQueryParameter("inprop", "url").addQueryParameter("exintro", "1")
            .addQueryParameter("explaintext", "1").addQueryParameter("exchars", "1200")
            .addQueryParameter("exlimit", "3").addQueryParameter("format", "json")
            .addQueryParameter("formatversion", "2").build()

        fun validUrl(raw: String): Boolean {
            if (raw.isEmpty() || raw.length > 2000 || raw != raw.trim() || raw.any(Char::isISOControl)) return false
            val value = raw.toHttpUrlOrNull() ?: return false
            // The parsed URL reports port 443 whenever https has no explicit port, so only a
            // different explicit port fails this check. A path length above 6 rules out a bare
            // "/wiki/".
            return value.isHttps && value.port == 443 && value.host == "zh.wikipedia.org" &&
                value.username.isEmpty() && value.password.isEmpty() &&
                value.encodedPath.startsWith("/wiki/") && value.encodedPath.length > 6 &&
                value.query == null && value.fragment == null
        }

        private fun limit(text: String, max: Int): String {
            var end = minOf(text.length, max)
            // If WorldReading.boundary rejects the cut point, the text is cut one char earlier, so
            // with max 120 the result has 120 or 119 chars.
            if (!WorldReading.boundary(text, end)) end--
            return text.take(end)
        }

        @Throws(CharacterCodingException::class)
        internal fun parse(bytes: ByteArray): List<Entry> {
            require(bytes.size <= MAX_BYTES)
            // REPORT makes malformed bytes throw CharacterCodingException instead of becoming
            // replacement chars.
            val raw = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
            // Reject overly nested or unbalanced JSON before handing it to the parser.
            var depth = 0
            // The scan skips brackets inside strings and tracks backslash escapes, so the text
            // "a\"[" does not count as nesting. "[[{}]]" reaches depth 3, and a 33rd open level or
            // a stray closing bracket fails before Json parses the text.
            var inString = false
            var escaped = false
            for (character in raw) {
                if (inString) {
                    when {
                        escaped -> escaped = false
                        character == '\\' -> escaped = true
                        character == '"' -> inString = false
                    }
                } else when (character) {
                    '"' -> inString = true
                    '{', '[' -> { depth += 1; require(depth <= 32) { "检索结构过深" } }
                    '}', ']' -> { depth -= 1; require(depth >= 0) }
                }
            }
            val root = Json.parseToJsonElement(raw).jsonObject
            require(!root.containsKey("error") && !root.containsKey("warnings")) { "检索没有返回可确认的结果" }
            // With no query object the search found nothing, which counts as an empty result only
            // when batchcomplete is true.
            val query = root["query"] as? JsonObject ?: run {
                require(root["batchcomplete"]?.jsonPrimitive?.booleanOrNull == true)
                return emptyList()
            }
            val pages = query["pages"] as? JsonArray ?: error("检索结果格式不受支持")
            require(pages.size <= 10)
            // Pages are ordered by their search index, and a page without one goes last.
            return pages.map { it.jsonObject }
                .sortedBy { it["index"]?.jsonPrimitive?.intOrNull ?: Int.MAX_VALUE }
                .mapNotNull { page ->
                    val title = limit(WorldOutside.plain(page.text("title")), 120)
                    val url = page.text("fullurl")
                    val extract = WorldOutside.plain(page.text("extract"))
                    // A page is dropped when it is outside namespace 0, has no positive pageid, is
                    // marked missing, or has an empty title, a URL that fails validUrl, or an
                    // empty extract.
                    if (page["ns"]?.jsonPrimitive?.intOrNull != 0 ||
                        (page["pageid"]?.jsonPrimitive?.longOrNull ?: 0L) <= 0 ||
                        page.containsKey("missing") || title.isBlank() || !validUrl(url) ||
                        extract.isBlank()) null
                    else Entry(title, url, "", WorldReading.normalize(
                        "百科导言摘要（未读取完整条目或图片）\n\n" + limit(extract, 1500)
                    ))
                }
                .distinctBy { it.url }
                .take(3)
        }

        /**
         * A key that is missing, is not a primitive, or is not a JSON string gives an empty
         * string, which the checks above then reject.
         */
        private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
    }
}
