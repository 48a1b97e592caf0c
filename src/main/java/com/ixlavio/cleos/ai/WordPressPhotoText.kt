/*
 * Turns a JSON array of photo posts into at most six PhotoCandidate entries, each with a credit
 * and one or two preview URLs. parse checks each item's id, its wordpress.org link and its
 * embedded featured image, then filters by caption against the query through matches. safePreview
 * and small check image URLs on pd.w.org by the width and height in the file name. tag looks up a
 * numeric id by slug, and query maps a few Chinese terms to English. The object holds only
 * immutable regexes and a map, so calls need no order.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.PhotoCredit
import com.ixlavio.cleos.data.PhotoLibrary
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

object WordPressPhotoText {
    /**
     * Accepts "wp:" plus 1 to 10 digits with no leading zero, so "wp:0" and "wp:01" fail.
     */
    private val idPattern = Regex("""wp:[1-9][0-9]{0,9}""")
    /**
     * Groups 1 and 2 capture width and height from names like "/2023/05/cat-300x200.jpg", which
     * gives 300 and 200.
     */
    private val previewPath = Regex(
        """/20[0-9]{2}/(?:0[1-9]|1[0-2])/[A-Za-z0-9][A-Za-z0-9._-]*-([1-9][0-9]{0,3})x([1-9][0-9]{0,3})\.(?:jpg|jpeg|png|webp)""",
    )
    private val aliases = mapOf(
        "猫" to "cat", "猫咪" to "cat", "狗" to "dog", "狗狗" to "dog",
        "海滩" to "beach", "沙滩" to "beach", "美食" to "food", "食物" to "food", "日落" to "sunset",
    )
    fun validId(id: String) = idPattern.matches(id)
    /**
     * Looks up the trimmed value, so " 猫 " becomes "cat"; values that are not listed come back
     * trimmed.
     */
    fun query(value: String) = aliases[value.trim()] ?: value.trim()

    fun safePreview(raw: String): String? {
        if (raw.length > 500) return null
        val url = raw.toHttpUrlOrNull() ?: return null
        // Allows only HTTPS on port 443 to pd.w.org, with no credentials, query or fragment.
        if (!url.isHttps || url.host != "pd.w.org" || url.port != 443 ||
            url.username.isNotEmpty() || url.password.isNotEmpty() ||
            url.query != null || url.fragment != null) return null
        val match = previewPath.matchEntire(url.encodedPath) ?: return null
        // Rejects a width or height above 1440, so "-1600x900.jpg" gives null.
        if (match.groupValues.drop(1).any { it.toInt() > 1440 }) return null
        return url.toString()
    }

    /**
     * A URL that fails to parse gives an empty path that cannot match, so the result is false;
     * otherwise both sides must be at most 360.
     */
    fun small(url: String): Boolean =
        (previewPath.matchEntire(url.toHttpUrlOrNull()?.encodedPath ?: "")
            ?.groupValues?.drop(1)?.all { it.toInt() <= 360 }) == true

    fun tag(raw: String, slug: String): Long? {
        val root = Json.parseToJsonElement(raw) as? JsonArray ?: return null
        val id = root.mapNotNull { it as? JsonObject }
            .firstOrNull { it.text("slug") == slug }
            ?.get("id") as? JsonPrimitive ?: return null
        // An id that is not an integer, or is outside 1..9999999999, gives null, as does a missing
        // slug.
        return id.longOrNull?.takeIf { it in 1..9_999_999_999L }
    }

    fun parse(raw: String, query: String? = null): List<PhotoCandidate> {
        val root = Json.parseToJsonElement(raw) as? JsonArray ?: return emptyList()
        // Looks at only the first 12 elements; the final distinctBy and take(6) cap the result at
        // six unique ids.
        return root.take(12).mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val mediaId = (item["id"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
            // Rejects ids of zero, negative ids and ids longer than ten digits.
            if (!validId("wp:$mediaId")) return@mapNotNull null
            val link = item.text("link").toHttpUrlOrNull() ?: return@mapNotNull null
            if (!link.isHttps || link.host != "wordpress.org" || link.port != 443 ||
                link.username.isNotEmpty() || link.password.isNotEmpty() ||
                link.query != null || link.fragment != null ||
                !Regex("""/photos/photo/[A-Za-z0-9]+/""").matches(link.encodedPath)) return@mapNotNull null
            val embedded = item["_embedded"] as? JsonObject ?: return@mapNotNull null
            val featured = (embedded["wp:featuredmedia"] as? JsonArray)
                ?.firstOrNull() as? JsonObject ?: return@mapNotNull null
            if (featured.text("media_type") != "image" ||
                featured.text("mime_type") !in setOf("image/jpeg", "image/png", "image/webp")) return@mapNotNull null
            val caption = ((featured["caption"] as? JsonObject)?.text("rendered") ?: "").clean(400)
            // A caption that is blank after cleaning falls back to the cleaned alt_text.
            val visibleCaption = caption.ifBlank { featured.text("alt_text").clean(400) }
            if (query != null && !matches(visibleCaption, query)) return@mapNotNull null
            val sizes = (featured["media_details"] as? JsonObject)?.get("sizes") as? JsonObject
            fun best(name: String) = (sizes?.get(name) as? JsonObject)?.text("source_url")?.let(::safePreview)
            // Tries the "medium" size, then photo-thumbnail-url, and each must pass safePreview
            // and small; if neither does, the item is dropped.
            val preview = best("medium")?.takeIf(::small)
                ?: item.text("photo-thumbnail-url").let(::safePreview)?.takeIf(::small)
                ?: return@mapNotNull null
            // The first safe size among medium_large and large that is not small; this can be
            // null.
            val original = listOfNotNull(best("medium_large"), best("large")).firstOrNull { !small(it) }
            // Skips author entries that carry a "code" key and takes the first name left.
            val author = (embedded["author"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                ?.firstOrNull { it["code"] == null }?.text("name").orEmpty()
            PhotoCandidate(
                id = "wp:$mediaId",
                credit = PhotoCredit(
                    visibleCaption.take(180).ifBlank { "图库照片" },
                    author.clean(100).ifBlank { "作者信息暂缺" },
                    link.toString(),
                    "CC0 1.0",
                    "https://creativecommons.org/publicdomain/zero/1.0/",
                ),
                library = PhotoLibrary.WordPress,
                previews = listOfNotNull(original, preview).distinct(),
            )
        }.distinctBy { it.id }.take(6)
    }

    // Every query token must appear in the caption: non-ASCII tokens as substrings, ASCII tokens as whole words.
    internal fun matches(caption: String, query: String): Boolean {
        // "Red cat!" lowercases to the tokens "red" and "cat".
        val tokens = Regex("""[\p{L}\p{N}]+""")
            .findAll(query.lowercase(Locale.ROOT)).map { it.value }.toList()
        // A query with no letters or digits gives no tokens, so it matches nothing.
        return tokens.isNotEmpty() && tokens.all {
            // "cat" matches "A Cat." but not "category"; a Chinese token only needs to appear as a
            // substring.
            if (it.any { c -> c.code > 127 }) caption.contains(it, ignoreCase = true)
            else Regex("""(?<![\p{L}\p{N}])${Regex.escape(it)}(?![\p{L}\p{N}])""", RegexOption.IGNORE_CASE)
                .containsMatchIn(caption)
        }
    }

    /**
     * Numbers, objects and missing keys all give "".
     */
    private fun JsonObject.text(key: String): String =
        (get(key) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content.orEmpty()

    /**
     * Replaces tags with spaces, decodes six entities, collapses control and whitespace runs, then
     * trims and truncates to maximum.
     */
    private fun String.clean(maximum: Int): String =
        replace(Regex("<[^>]*>"), " ")
            .replace("&amp;", "&").replace("&quot;", "\"").replace("&#039;", "'")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace(Regex("""[\p{Cc}\s]+"""), " ").trim().take(maximum)
}
