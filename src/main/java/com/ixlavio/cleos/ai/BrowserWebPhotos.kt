/*
 * Implements a photo source that searches Bing image results over HTTP and downloads candidate
 * preview images under hard size limits. search tries each Bing host in order, returns the first
 * non-empty parsed result, and moves on to the next host when a request fails. download walks a
 * candidate's validated thumbnail URLs, tries each URL up to twice, and returns the first image
 * with an accepted MIME type. Both paths share one client and send every response through ready,
 * which turns error codes into ToolFailure, and bounded, which caps the bytes read.
 */
package com.ixlavio.cleos.ai

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Searches Bing image results and downloads size-bounded preview images. */
class BrowserWebPhotos(
    http: OkHttpClient,
    private val diagnostic: (String) -> Unit = {},
) : PhotoSource {
    // The client is derived from the caller's client with newBuilder, so only these redirect and
    // timeout settings differ. callTimeout caps the whole exchange at 15 seconds, redirects
    // included.
    private val client = http.newBuilder()
        .followRedirects(true).followSslRedirects(true)
        .callTimeout(15, TimeUnit.SECONDS).connectTimeout(10, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
        .build()

    override suspend fun search(query: String): List<PhotoCandidate> {
        // The query is trimmed before it is cut to 120 characters, so a whitespace-only query
        // returns an empty list without sending any request.
        val cleanQuery = query.trim().take(120)
        if (cleanQuery.isEmpty()) return emptyList()
        for (host in BING_HOSTS) {
            val url = "https://$host/images/async".toHttpUrl().newBuilder()
                .addQueryParameter("q", cleanQuery)
                .addQueryParameter("first", "0")
                .addQueryParameter("count", "14")
                .addQueryParameter("adlt", "strict")
                .build()
            // Any failure except cancellation, including a ToolFailure from ready or bounded, is
            // swallowed here. A 429 response or an oversized page from one host therefore moves
            // the search on to the next host.
            val body = runCatching {
                client.fetch(request(url.toString(), "text/html,application/xhtml+xml", closeConnection = false)) { response ->
                    runCatching { diagnostic("event=photo_search_http status=${response.code}") }
                    response.ready()
                    String(response.bounded(512 * 1024), Charsets.UTF_8)
                }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
            val parsed = BrowserPhotoText.parseHtml(body, cleanQuery)
            // An empty parse also falls through to the next host. After the last host, the method
            // returns an empty list.
            if (parsed.isNotEmpty()) return parsed
        }
        return emptyList()
    }

    override suspend fun download(candidate: PhotoCandidate): DownloadedPhoto {
        require(BrowserPhotoText.validId(candidate.id))
        val thumbnails = candidate.previews
            .mapNotNull(BrowserPhotoText::safeThumbUrl)
            .distinct()
        if (thumbnails.isEmpty()) throw ToolFailure("图片预览地址无效，没有发出图片。", "图片地址无效")
        var lastError: Exception? = null
        // Each URL gets two attempts, and the second sends Connection: close. ToolFailure and
        // cancellation abort the whole download, while other exceptions are recorded before the
        // next attempt. For example, two thumbnails that both time out cause four requests, and
        // the last timeout is thrown.
        thumbnails.forEach { raw ->
            repeat(2) { attempt ->
                try {
                    val response = client.fetch(request(raw, "image/jpeg, image/png, image/webp", closeConnection = attempt > 0)) { response ->
                        try {
                            diagnostic("event=photo_download_http status=${response.code} attempt=${attempt + 1}")
                        } catch (_: Throwable) {
                        }
                        response.ready()
                        // A content type of image/jpg is normalized to image/jpeg. A missing
                        // content type, or any type other than JPEG, PNG or WebP, stops the
                        // download with a ToolFailure.
                        val mime = when (response.body.contentType()?.let { "${it.type}/${it.subtype}".lowercase(Locale.ROOT) }) {
                            "image/jpg" -> "image/jpeg"
                            in setOf("image/jpeg", "image/png", "image/webp") -> response.body.contentType()!!.let { "${it.type}/${it.subtype}".lowercase(Locale.ROOT) }
                            else -> throw ToolFailure("网页返回的不是可显示的图片，没有发出照片。", "图片格式暂不支持")
                        }
                        DownloadedPhoto(candidate, response.bounded(2 * 1024 * 1024), mime)
                    }
                    return response
                } catch (error: CancellationException) {
                    throw error
                } catch (error: ToolFailure) {
                    throw error
                } catch (error: Exception) {
                    lastError = error
                }
            }
        }
        throw lastError ?: ToolFailure("读取图库时连接中断，没有发出照片。可以稍后再试。", "图库连接中断")
    }

    private fun request(url: String, accept: String, closeConnection: Boolean): Request =
        Request.Builder().url(url)
            .header("Accept", accept)
            .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
            .header("User-Agent", USER_AGENT)
            .apply { if (closeConnection) header("Connection", "close") }
            .build()

    private fun Response.ready() {
        if (code == 429) throw ToolFailure("浏览器搜图暂时限流，请稍后再试；没有发出照片。", "搜图暂时限流")
        if (!isSuccessful) throw ToolFailure("浏览器搜图暂时不可用，请稍后再试；没有发出照片。", "搜图暂时不可用")
    }

    private fun Response.bounded(maximum: Int): ByteArray {
        // contentLength is -1 when the length is unknown, so this check only rejects a declared
        // oversize. The read loop enforces the limit in every other case.
        if (body.contentLength() > maximum) throw ToolFailure("图片内容过大，没有发出照片。", "内容过大")
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        body.byteStream().use { input ->
            while (true) {
                // Each read asks for at most one byte beyond the limit, so overflow is detected
                // without reading the rest of the body. For example, once 2 MiB has been buffered
                // against a 2 MiB limit, the read requests 1 byte, and if that byte arrives the
                // next check throws.
                val count = input.read(buffer, 0, minOf(buffer.size, maximum + 1 - output.size()))
                if (count < 0) break
                if (output.size() + count > maximum) throw ToolFailure("图片内容过大，没有发出照片。", "内容过大")
                output.write(buffer, 0, count)
            }
        }
        return output.toByteArray()
    }

    companion object {
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 16; Cleos) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
        /**
         * search tries these hosts in this order.
         */
        private val BING_HOSTS = listOf(
            "cn.bing.com",
            "www.bing.com",
        )
    }
}
