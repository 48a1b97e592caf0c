/*
 * Validates, repairs and summarizes the JSON image lists attached to group messages. `valid`
 * checks a raw image list against limits on size, count, file name, dimensions, library source and
 * credit. `restored` removes images whose files no longer exist and adjusts the row's content,
 * status and error to match. `context` turns a list into a JSON attribution block for the prompt.
 * The three share `MAX_IMAGES` and the same image-list format.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.PhotoLibrary
import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import com.ixlavio.cleos.data.MessageImage

internal object GroupPhotoRules {
    private val json = Json
    const val MAX_IMAGES = 3

    private const val MAX_IMAGE_JSON = 16_000
    /**
     * A null list is valid because it means no images. Any decoding exception or failed `require`
     * makes `runCatching` fail, so the result is false.
     */
    fun valid(raw: String?): Boolean = raw == null || runCatching {
        require(raw.length <= MAX_IMAGE_JSON)
        val decoded = json.decodeFromString<List<MessageImage>>(raw)
        require(decoded.size in 1..MAX_IMAGES)
        // Rejects repeated file names: ["a.png", "a.png"] has 1 distinct name against a size of 2.
        require(decoded.map { it.file }.distinct().size == decoded.size)
        decoded.forEach {
            require(it.file.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.[A-Za-z0-9]+")))
            require(it.width in 1..1536 && it.height in 1..1536)
            // The source must equal some `PhotoLibrary` entry's title, and `requireNotNull`
            // rejects any image that has no credit.
            require(PhotoLibrary.entries.any { p -> p.title == it.source })
            requireNotNull(it.credit).let { c ->
                // The credit text goes into the prompt, so bound its size and accept only HTTPS references.
                require(c.title.isNotBlank() && c.title.length <= 500)
                require(c.creator.isNotBlank() && c.creator.length <= 500)
                require(c.license.isNotBlank() && c.license.length <= 120)
                require(c.pageUrl.isSafeHttpsUrl() && c.licenseUrl.isSafeHttpsUrl())
                // A null `previewNote` gives null, which is not false, so it passes.
                require(c.previewNote?.length?.let { it <= 600 } != false)
            }
        }
    }.isSuccess

    private fun String.isSafeHttpsUrl(): Boolean {
        if (length > 2_000) return false
        val url = toHttpUrlOrNull() ?: return false
        // `toHttpUrlOrNull` yields null for strings that are not HTTP(S) URLs, and embedded
        // credentials are refused.
        return url.isHttps && url.username.isEmpty() && url.password.isEmpty()
    }

    // Drops images whose files are missing and marks the row so the user can resend or retry.
    fun restored(row: GroupMessageEntity, exists: (String) -> Boolean): GroupMessageEntity {
        val images = MessageImages.decode(row.images)
        val original = images.size
        val kept = images.filter { exists(it.file) }
        // Set only when the row had images, none of them survive, and there is no text left.
        val allMissing = original > 0 && kept.isEmpty() && row.content.isBlank()
        val hidden = original - kept.size
        return row.copy(
            content = when {
                // A user row left with no text and no images gets placeholder content so it is not
                // empty.
                row.role == "user" && hidden > 0 && row.content.isBlank() && kept.isEmpty() ->
                    "（备份中的图片文件缺失）"
                else -> row.content
            },
            status = if (allMissing && row.status == "sent" && row.role != "user") "failed" else row.status,
            error = when {
                // User rows report how many images are gone; for example, 3 images with 1 missing
                // gives hidden = 1.
                row.role == "user" && hidden > 0 ->
                    "备份中有 $hidden 张图片缺失，请重新选择后发送"
                allMissing -> "备份中的图片文件缺失，可以单独重试"
                else -> row.error
            },
            images = MessageImages.encode(kept),
        )
    }

    // Describes the sender's photos for the prompt by source attribution only.
    fun context(raw: String?, pixelsProvided: Boolean = false): String {
        // Images beyond `MAX_IMAGES` are ignored, and an empty list produces no prompt text.
        val items = MessageImages.decode(raw).take(MAX_IMAGES)
        if (items.isEmpty()) return ""
        val references = JsonArray(items.map {
            buildJsonObject {
                put("来源", it.source.orEmpty())
                it.credit?.let { c ->
                    put("标题", c.title); put("作者", c.creator); put("许可", c.license); put("来源链接", c.pageUrl)
                }
            }
        })
        // If any item's source is the user-upload label, the whole block is described as uploads.
        val kind = if (items.any { it.source == "用户上传" }) "上传图片" else "图库图片"
        val attached = "是否提供画面以实际附图标记为准，不推断未附的图片细节"
        val withoutPixels = "只提供来源说明，没有提供画面，不要猜细节"
        // `pixelsProvided` chooses between telling the model to rely on the actual attachments and
        // telling it not to guess details.
        val availability = if (pixelsProvided) attached else withoutPixels
        return "\n[这位作者在本群已发出的$kind：$availability]\n$references"
    }
}
