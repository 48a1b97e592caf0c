/*
 * Fetches photo search results and thumbnail images from the Openverse API. Both calls go through
 * one client that inherits the settings of the given OkHttpClient, and both run a response lambda
 * that logs the status, checks it with ready(), and only then reads the body through bounded().
 * search parses at most 384 KiB of JSON into candidates; download accepts only Openverse
 * candidates with a valid id and returns at most 2 MiB of PNG, JPEG or WebP bytes.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.PhotoLibrary
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Photos via Openverse. Redirects are not followed, so a redirect response is rejected as an
 * unsuccessful reply. The image bytes come from Openverse's thumbnail endpoint rather than an
 * arbitrary source website.
 */
class OpenversePhotos(
    http: OkHttpClient,
    private val version: String,
    private val diagnostic: (String) -> Unit = {},
) : PhotoSource {
    // With redirects turned off, a 3xx reply reaches ready() as an unsuccessful response.
    // callTimeout caps the whole call at 20 seconds, and readTimeout caps each single read at 15.
    private val client = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    override suspend fun search(query: String): List<PhotoCandidate> {
        val url = "https://api.openverse.org/v1/images/".toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("page_size", "6")
            .addQueryParameter("category", "photograph")
            .addQueryParameter("mature", "false")
            .addQueryParameter("license", "cc0,pdm,by,by-sa")
            .build()
        return client.fetch(request(url.toString(), "application/json")) { response ->
            runCatching { diagnostic("event=photo_search_http status=${response.code}") }
            response.ready()
            OpenversePhotoText.parse(response.bounded(384 * 1024).toString(Charsets.UTF_8))
        }
    }

    override suspend fun download(candidate: PhotoCandidate): DownloadedPhoto {
        // The id is checked before it is placed into the URL path; a foreign or invalid candidate
        // throws IllegalArgumentException before any network call.
        require(candidate.library == PhotoLibrary.Openverse && OpenversePhotoText.validId(candidate.id))
        val url = "https://api.openverse.org/v1/images/${candidate.id}/thumb/"
        return client.fetch(request(url, "image/png, image/jpeg, image/webp")) { response ->
            runCatching { diagnostic("event=photo_download_http status=${response.code}") }
            response.ready()
            // Only type/subtype is kept, so parameters such as a charset do not block a match. A
            // missing content type yields null, which is not in the set and is rejected, so the
            // requireNotNull below cannot fail.
            val type = response.body.contentType()?.let { "${it.type}/${it.subtype}" }
            if (type !in setOf("image/png", "image/jpeg", "image/webp")) {
                throw ToolFailure("图库返回的不是可显示的图片，没有发出照片。", "图片格式暂不支持")
            }
            DownloadedPhoto(candidate, response.bounded(2 * 1024 * 1024), requireNotNull(type))
        }
    }

    private fun request(url: String, accept: String): Request = Request.Builder()
        .url(url)
        .header("Accept", accept)
        // Anonymous and not identifying the person using the app.
        .header("User-Agent", "Cleos/$version")
        .build()

    // 429 must be tested first because it is also unsuccessful; every other non-2xx code,
    // redirects included, gets the generic message.
    private fun Response.ready() {
        when {
            code == 429 -> throw ToolFailure("公开图库暂时限流，请稍后再试；没有发出照片。", "图库暂时限流")
            !isSuccessful -> throw ToolFailure("公开图库暂时不可用，请稍后再试；没有发出照片。", "图库暂时不可用")
        }
    }

    private fun Response.bounded(maximum: Int): ByteArray {
        // A declared length over the limit fails before anything is read. An unknown length (-1)
        // passes, and the loop below enforces the limit.
        if (body.contentLength() > maximum) throw ToolFailure("图库内容过大，没有发出照片。", "内容过大")
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        body.byteStream().use { input ->
            while (true) {
                // Each read asks for at most one byte beyond the remaining allowance, so an
                // oversized body is caught with little extra reading. For example, with maximum 10
                // and 8 bytes held, up to 3 are requested; if 3 arrive, 11 > 10 throws.
                val count = input.read(buffer, 0, minOf(buffer.size, maximum + 1 - output.size()))
                if (count < 0) break
                if (output.size() + count > maximum) throw ToolFailure("图库内容过大，没有发出照片。", "内容过大")
                output.write(buffer, 0, count)
            }
        }
        return output.toByteArray()
    }
}
