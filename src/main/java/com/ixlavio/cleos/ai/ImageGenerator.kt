/*
 * Turns a text description into a checked image, through an OpenAI-compatible /images/generations
 * endpoint when a base URL and key are given, or through a Pollinations GET otherwise. generate
 * cleans the prompt and title, takes width and height from the aspect, then hands off to one of
 * two private paths. Both paths run blocking OkHttp calls on the IO dispatcher, share one lazily
 * built client and end in the same size and decode check. Every failure is raised as a ToolFailure
 * with a user-facing result and a short note.
 */
package com.ixlavio.cleos.ai

import android.graphics.BitmapFactory
import android.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 简易 AI 生图：拿到画面描述 -> 返回一张图片。
 *
 * 有自定义 API -> OpenAI 兼容 /images/generations；没有 -> 走 Pollinations。
 * 失败一律抛 ToolFailure，由调用方处理。
 *
 * @param http 调用方传入的 OkHttpClient，本类再裹一层超时（连接 15s / 读 55s / 写 15s）。
 */
class ImageGenerator(
    private val http: OkHttpClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // 生图比对话慢，读超时放宽。
    private val client: OkHttpClient by lazy {
        // newBuilder keeps the caller's connection pool and interceptors and changes only the
        // timeouts; the client is built on first use, not at construction.
        http.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(55, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * @param customBaseUrl/customApiKey/customModel  自定义生图接口（OpenAI 兼容 /images/generations）；
     *   地址为空或 key 为空白时走 Pollinations 兜底通道；model 为空时用 flux。
     */
    suspend fun generate(
        prompt: String,
        aspect: String = "square",
        title: String = "",
        customBaseUrl: String = "",
        customApiKey: String = "",
        customModel: String = "",
    ): GeneratedImage {
        // Runs of CR/LF become one space before trimming and the 480-character cap, so "a\r\n\nb "
        // becomes "a b"; a prompt that is only whitespace ends up empty and is rejected.
        val cleanPrompt = prompt.replace(Regex("[\\r\\n]+"), " ").trim().take(480)
        if (cleanPrompt.isEmpty()) {
            throw ToolFailure(
                result = "需要描述你想生成的画面内容。",
                note = "没写画面描述",
            )
        }
        val (width, height) = ImageGenRules.dimensionsFor(aspect)
        val cleanTitle = title.replace(Regex("[\\r\\n]+"), " ").trim().take(32)
        // Trailing slashes are dropped so the path join at the endpoint step never yields "//";
        // "host/v1//" becomes "host/v1".
        val base = customBaseUrl.trim().trimEnd('/')
        // The custom path needs both a non-empty base and a non-blank key; if either is missing,
        // Pollinations is used silently.
        return if (base.isNotEmpty() && customApiKey.isNotBlank()) {
            generateViaCustomOpenAi(base, customApiKey.trim(), customModel.trim().ifEmpty { "flux" }, cleanPrompt, width, height, cleanTitle)
        } else {
            generateViaPollinations(cleanPrompt, width, height, cleanTitle)
        }
    }

    /** Pollinations 兜底：GET 一个 url，body 直接是图片字节。 */
    private suspend fun generateViaPollinations(
        prompt: String, width: Int, height: Int, title: String,
    ): GeneratedImage = withContext(Dispatchers.IO) {
        // The current time comes from the injected clock, so tests can fix the URL.
        val url = ImageGenRules.buildPollinationsUrl(prompt, width, height, clock())
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Astra/1.0")
            .header("Accept", "image/*")
            .get()
            .build()
        val res = try {
            // execute blocks, which is why the whole path is wrapped in
            // withContext(Dispatchers.IO).
            client.newCall(req).execute()
        } catch (e: Exception) {
            throw ToolFailure(
                result = "生图服务连接失败：${e.message ?: e.javaClass.simpleName}",
                note = "网络暂时连不上",
            )
        }
        // use closes the response on every exit, including each ToolFailure thrown inside.
        res.use { r ->
            if (!r.isSuccessful) {
                throw ToolFailure(
                    result = "生图服务暂时没有响应（HTTP ${r.code}），可以稍后再试。",
                    note = "生图服务忙",
                )
            }
            val body = r.body ?: throw ToolFailure(
                result = "生图服务返回了空数据。",
                note = "没有收到图片",
            )
            // 没有 Content-Type 时按 jpeg 处理。
            val mime = body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "image/jpeg"
            // A non-image type such as text/html is rejected before any body bytes are read.
            if (!mime.startsWith("image/")) {
                throw ToolFailure(
                    result = "生图服务返回的不是有效图片。",
                    note = "图片格式异常",
                )
            }
            val bytes = try {
                body.bytes()
            } catch (e: Exception) {
                throw ToolFailure(
                    result = "生图服务连接失败：${e.message ?: e.javaClass.simpleName}",
                    note = "网络暂时连不上",
                )
            }
            validateImageBytes(bytes)
            GeneratedImage(bytes, mime, if (title.isNotEmpty()) "AI 生成《$title》" else "AI 生成图片", title)
        }
    }

    /** 自定义通道：POST /images/generations，解析 OpenAI 响应，拉出图片字节。 */
    private suspend fun generateViaCustomOpenAi(
        baseUrl: String, apiKey: String, model: String, prompt: String,
        width: Int, height: Int, title: String,
    ): GeneratedImage = withContext(Dispatchers.IO) {
        // Either the API root or the full endpoint is accepted; "host/v1" becomes
        // "host/v1/images/generations".
        val endpoint = if (baseUrl.endsWith("/images/generations")) baseUrl else "$baseUrl/images/generations"
        // JSONObject.quote escapes model and prompt; a width of 1024 and a height of 768 give
        // "size":"1024x768", and n is fixed at 1.
        val payload = buildString {
            append("{")
            append("\"model\":").append(JSONObject.quote(model)).append(",")
            append("\"prompt\":").append(JSONObject.quote(prompt)).append(",")
            append("\"size\":\"").append(width).append("x").append(height).append("\",")
            append("\"n\":1")
            append("}")
        }
        val req = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $apiKey")
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val res = try {
            client.newCall(req).execute()
        } catch (e: Exception) {
            throw ToolFailure(
                result = "自定义生图接口连接失败：${e.message ?: e.javaClass.simpleName}",
                note = "生图连接失败",
            )
        }
        val parsed = res.use { r ->
            val body = try {
                // The body is read before the status check, so a read error counts as a connection
                // failure, and a missing body becomes "".
                r.body?.string().orEmpty()
            } catch (e: Exception) {
                throw ToolFailure(
                    result = "自定义生图接口连接失败：${e.message ?: e.javaClass.simpleName}",
                    note = "生图连接失败",
                )
            }
            if (!r.isSuccessful) {
                throw ToolFailure(
                    result = "自定义生图接口返回 HTTP ${r.code}，请检查配置。",
                    note = "生图接口报错",
                )
            }
            // A null parse result means neither base64 nor URL image data was found.
            ImageGenRules.parseOpenAiImageResponse(body) ?: throw ToolFailure(
                result = "自定义生图接口返回的数据里没有图片内容。",
                note = "返回格式不支持",
            )
        }

        // When the parsed response carries both, base64 wins and the URL is never fetched.
        val bytes = when {
            parsed.base64 != null -> {
                Base64.decode(parsed.base64, Base64.DEFAULT)
            }
            parsed.url != null -> try {
                // The download reuses the same client but sends no Authorization header.
                client.newCall(Request.Builder().url(parsed.url).get().build()).execute().use { r ->
                if (!r.isSuccessful) {
                    throw ToolFailure(
                        result = "拉取生成的图片失败（HTTP ${r.code}）。",
                        note = "下载图片失败",
                    )
                }
                r.body?.bytes() ?: throw ToolFailure(
                    result = "生成的图片内容为空。",
                    note = "图片为空",
                )
            }
            } catch (e: ToolFailure) {
                // Rethrown as is so the generic catch below does not re-wrap the HTTP and
                // empty-body failures.
                throw e
            } catch (e: Exception) {
                throw ToolFailure(
                    result = "拉取生成的图片失败：${e.message ?: e.javaClass.simpleName}",
                    note = "下载图片失败",
                )
            }
            else -> throw ToolFailure(
                result = "没有拿到生成后的图片。",
                note = "没有收到图片",
            )
        }
        validateImageBytes(bytes)
        // The MIME type is fixed as image/png on this path, whatever the bytes hold.
        GeneratedImage(bytes, "image/png", if (title.isNotEmpty()) "AI 生成《$title》" else "AI 生成图片", title)
    }

    private fun validateImageBytes(bytes: ByteArray) {
        // Accepted sizes run from 256 bytes to 10,485,760 bytes inclusive, so a 200-byte body
        // fails here.
        if (bytes.size < 256 || bytes.size > 10 * 1024 * 1024) {
            throw ToolFailure(
                result = "生成的图片数据异常，未能保存。",
                note = "图片大小异常",
            )
        }
        // inJustDecodeBounds reads only the header, so no pixels are allocated; width or height
        // stay non-positive when the format is not recognised.
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        if (probe.outWidth <= 0 || probe.outHeight <= 0) {
            throw ToolFailure(
                result = "生成的图片无法解码显示。",
                note = "图片无法解码",
            )
        }
    }
}
