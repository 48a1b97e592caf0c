/*
 * Turns image blocks in a tool's JSON result into saved chat images plus a short receipt for the
 * model. deliver walks the content array, skips non-image and model-only blocks, caps the count,
 * checks type and size, decodes Base64 and hands bytes to the caller's save callback. Saved,
 * failed and hidden counts feed the receipt, which Delivery.result appends to the tool text.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageImage
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

internal object McpImages {
    const val MAX_BYTES = 2 * 1024 * 1024
    const val MAX_EDGE = 1536
    const val MAX_PER_TOOL = 3
    const val MAX_PER_REPLY = 6

    private val formats = setOf("image/png", "image/jpeg", "image/webp")

    data class Delivery(
        val images: List<MessageImage>,
        val failures: Int,
        val receipt: String
    ) {
        // A blank receipt leaves the text unchanged, so result("ok") with no images is just "ok".
        fun result(text: String) = if (receipt.isBlank()) text else "$text\n$receipt"
    }

    /**
     * The limit is clamped, so Budget(10) starts at 6 and Budget(-1) at 0.
     */
    class Budget(limit: Int = MAX_PER_REPLY) {
        var remaining = limit.coerceIn(0, MAX_PER_REPLY)
            private set

        fun used(count: Int) {
            // Negative counts are ignored and remaining never drops below zero: remaining 2, then
            // used(5), gives 0.
            remaining = (remaining - count.coerceAtLeast(0)).coerceAtLeast(0)
        }
    }

    suspend fun deliver(
        result: JsonObject,
        source: String,
        budget: Int = MAX_PER_TOOL,
        save: suspend (ByteArray, String) -> MessageImage
    ): Delivery {
        // A result flagged as an error yields no images and an empty receipt.
        if ((result["isError"] as? JsonPrimitive)?.booleanOrNull == true) {
            return Delivery(emptyList(), 0, "")
        }

        val saved = mutableListOf<MessageImage>()
        var failed = 0
        var hidden = 0
        var attempted = 0
        for (block in (result["content"] as? JsonArray).orEmpty()) {
            val obj = block as? JsonObject ?: continue
            if ((obj["type"] as? JsonPrimitive)?.contentOrNull != "image") continue
            // An explicit audience that does not include the user keeps the image model-only.
            val audience = (obj["annotations"] as? JsonObject)?.get("audience") as? JsonArray
            if (audience != null && audience.none { (it as? JsonPrimitive)?.contentOrNull == "user" }) {
                hidden++; continue
            }
            // The post-increment counts this image before comparing, so with budget 2 the third
            // and later visible images are counted as failed without decoding; budget is clamped
            // to 0..3.
            if (attempted++ >= budget.coerceIn(0, MAX_PER_TOOL)) {
                failed++; continue
            }

            try {
                val mime = (obj["mimeType"] as? JsonPrimitive)?.contentOrNull
                    .orEmpty().lowercase(Locale.ROOT)
                require(mime in formats)
                val encoded = (obj["data"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                // Rough cap on the encoded length before decoding.
                require(encoded.isNotEmpty() && encoded.length <= 2_800_300)
                // Whitespace is stripped before decoding; malformed Base64 throws and is counted
                // as a failure.
                val data = Base64.getDecoder().decode(encoded.filterNot(Char::isWhitespace))
                require(data.isNotEmpty() && data.size <= MAX_BYTES)
                saved += save(data, mime).copy(source = source.take(160))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                failed++
            }
        }

        // Each nonzero count adds one line, in saved, failed, hidden order; with none the receipt
        // is empty.
        val receipt = buildList {
            if (saved.isNotEmpty()) add("Astra 已在聊天中显示 ${saved.size} 张服务返回的图片。图片来自外部服务，不代表现实拍摄；没有来源证据时不要声称是实拍或 AI 生成。")
            if (failed > 0) {
                add("另有 $failed 张图片未能显示（格式、大小、数量限制或保存失败），不要声称已发出这些图片。支持 PNG、JPEG、WebP，单张最多 2 MiB，每次工具最多 3 张、每轮回复最多 6 张。")
            }
            if (hidden > 0) add("另有 $hidden 张图片仅供模型参考，未展示给用户。")
        }.joinToString("\n")
        return Delivery(saved, failed, receipt)
    }
}
