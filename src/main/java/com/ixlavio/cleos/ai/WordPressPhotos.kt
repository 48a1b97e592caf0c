/*
 * Searches a public WordPress photo directory's REST API and downloads one chosen preview image.
 * search first looks up the query as a tag slug, then lists up to 12 photos by that tag id or,
 * when no tag matches, by free-text search. download fetches the first of at most two previews and
 * switches to the second on network or format errors. Both run inside a 20-second budget and share
 * one client that refuses redirects, and every response goes through ready and then bounded.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.PhotoLibrary
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class WordPressPhotos(
    http: OkHttpClient,
    private val version: String,
    private val diagnostic: (String) -> Unit = {},
) : PhotoSource {
    // Because redirects are not followed, a 3xx reply counts as unsuccessful and ready rejects it.
    private val client = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    override suspend fun search(query: String): List<PhotoCandidate> = withinBudget {
        val words = WordPressPhotoText.query(query)
        // For example, the words "Sunny  Beach" become the slug "sunny-beach".
        val slug = words.lowercase(Locale.ROOT).replace(Regex("\\s+"), "-")
        val tag = WordPressPhotoText.tag(json(api("photo-tags").addQueryParameter("slug", slug)
            .addQueryParameter("per_page", "1").addQueryParameter("_fields", "id,slug").build().toString()), slug)
        val photos = api("photos").addQueryParameter("per_page", "12")
            .addQueryParameter("_embed", "author,wp:featuredmedia")
            .addQueryParameter("_fields", "id,link,photo-thumbnail-url,_links,_embedded")
        if (tag != null) photos.addQueryParameter("photo-tags", tag.toString())
        else photos.addQueryParameter("search", words)
        // The search words are passed on only when no tag matched, which is exactly when the
        // listing used free-text search.
        WordPressPhotoText.parse(json(photos.build().toString()), if (tag == null) words else null)
    }

    override suspend fun download(candidate: PhotoCandidate): DownloadedPhoto = withinBudget {
        // These checks sit outside the try, so a bad candidate fails at once and never reaches the
        // fallback.
        require(candidate.library == PhotoLibrary.WordPress && WordPressPhotoText.validId(candidate.id))
        val previews = candidate.previews.take(2)
        require(previews.isNotEmpty() && previews.all { WordPressPhotoText.safePreview(it) != null })
        try {
            // With a fallback waiting, the first attempt gets 12 seconds and leaves part of the
            // 20-second budget for the second; a lone preview gets the full 20.
            val http = client.newBuilder().callTimeout(if (previews.size > 1) 12 else 20, TimeUnit.SECONDS).build()
            image(http, candidate, previews.first(), if (WordPressPhotoText.small(previews.first())) SMALL_NOTE else null)
        } catch (cause: CancellationException) {
            // Cancellation, including the budget's own timeout, must not be mistaken for a fetch
            // failure and retried.
            throw cause
        } catch (cause: Exception) {
            // With a second preview available, fall back to it on network or format failures.
            if (previews.size < 2 || (cause !is IOException && cause !is ToolFailure)) throw cause
            // runCatching keeps a throwing diagnostic callback from aborting the fallback.
            runCatching { diagnostic("event=photo_preview_fallback reason=${cause.javaClass.simpleName}") }
            image(client, candidate, previews.last(), FALLBACK_NOTE)
        }
    }

    private fun api(path: String) =
        "https://wordpress.org/photos/wp-json/wp/v2/$path".toHttpUrl().newBuilder()

    private fun request(url: String, accept: String) = Request.Builder().url(url)
        .header("Accept", accept).header("User-Agent", "Cleos/$version").build()

    private suspend fun json(url: String): String = client.fetch(request(url, "application/json")) {
        runCatching { diagnostic("event=photo_search_http status=${it.code}") }
        it.ready()
        // JSON bodies are capped at 768 KiB.
        String(it.bounded(786_432), Charsets.UTF_8)
    }

    private suspend fun image(
        http: OkHttpClient,
        candidate: PhotoCandidate,
        url: String,
        note: String?,
    ): DownloadedPhoto = http.fetch(request(url, "image/jpeg, image/png, image/webp")) {
        runCatching { diagnostic("event=photo_download_http status=${it.code}") }
        it.ready()
        // Only type and subtype are kept, so parameters such as a charset do not affect the match.
        // A missing content type gives null, which fails the check below, so requireNotNull cannot
        // throw.
        val type = it.body.contentType()?.let { value -> value.type + "/" + value.subtype }
        if (type !in setOf("image/jpeg", "image/png", "image/webp")) {
            throw ToolFailure("图库返回的不是可显示的图片，没有发出照片。", "图片格式暂不支持")
        }
        DownloadedPhoto(candidate, it.bounded(2_097_152), requireNotNull(type), note)
    }

    private suspend fun <T : Any> withinBudget(action: suspend () -> T): T =
        withTimeoutOrNull(20_000L) { action() } ?: throw ToolFailure(
            "等待图库响应超时，没有发出照片。可以稍后再试。",
            "图库连接超时",
        )

    private fun Response.ready() {
        // 429 is tested first so that rate limiting gets its own message rather than the generic
        // one.
        if (code == 429) throw ToolFailure("公开图库暂时限流，请稍后再试；没有发出照片。", "图库暂时限流")
        if (!isSuccessful) throw ToolFailure("公开图库暂时不可用，请稍后再试；没有发出照片。", "图库暂时不可用")
    }

    // Reads at most one byte past the limit so an oversized body is detected without buffering it all.
    private fun Response.bounded(maximum: Int): ByteArray {
        // An unknown length is reported as -1 and passes here; the loop then enforces the limit.
        if (body.contentLength() > maximum) throw ToolFailure("图库内容过大，没有发出照片。", "内容过大")
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        body.byteStream().use { input ->
            while (true) {
                // With maximum 2_097_152 and 2_097_000 bytes already read, the read asks for
                // min(8192, 153) = 153 bytes. At exactly maximum it asks for 1, and any byte
                // returned then trips the check below.
                val count = input.read(buffer, 0, minOf(buffer.size, maximum + 1 - output.size()))
                if (count < 0) break
                if (output.size() + count > maximum) throw ToolFailure("图库内容过大，没有发出照片。", "内容过大")
                output.write(buffer, 0, count)
            }
        }
        return output.toByteArray()
    }

    // SMALL_NOTE marks a first preview that is small; FALLBACK_NOTE marks a photo served from the
    // second preview.
    companion object {
        const val FALLBACK_NOTE = "清晰预览未能加载，已显示小尺寸预览，可点来源查看原图。"
        const val SMALL_NOTE = "这张照片是小尺寸预览，可点来源查看原图。"
    }
}
