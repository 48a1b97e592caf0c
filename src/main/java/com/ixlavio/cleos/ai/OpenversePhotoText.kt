/*
 * Turns an Openverse JSON search response into at most six photo candidates, each carrying
 * attribution credit. parse reads the "results" array, passes at most the first 20 rows through
 * candidate, drops repeated ids and keeps six. candidate rejects any row that fails its id,
 * category, maturity, licence or URL checks, then builds a PhotoCredit from cleaned text. textOf
 * yields an empty string for missing or non-string fields, so those rows fail the checks.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.PhotoCredit
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Parses Openverse responses with STRICT image and licence whitelists.
 */
object OpenversePhotoText {
    /**
     * Only lowercase hex is accepted, so an uppercase id is rejected.
     */
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    fun validId(id: String): Boolean = uuid.matches(id)

    /**
     * Tags and runs of control characters or whitespace each become one space. Truncation comes
     * after trimming.
     */
    private fun clean(value: String, maximum: Int): String = value
        .replace(Regex("<[^>]*>"), " ")
        .replace(Regex("[\\p{Cc}\\s]+"), " ")
        .trim()
        .take(maximum)

    fun parse(raw: String): List<PhotoCandidate> {
        val root = Json.parseToJsonElement(raw) as? JsonObject ?: return emptyList()
        val rows = root["results"] as? JsonArray ?: return emptyList()
        // The cap of 20 applies before filtering, so valid rows beyond index 20 are never seen.
        // distinctBy keeps the first row for each id.
        return rows.take(20).mapNotNull(::candidate).distinctBy { it.id }.take(6)
    }

    private fun candidate(element: JsonElement): PhotoCandidate? {
        val item = element as? JsonObject ?: return null
        val id = textOf(item, "id")
        val license = textOf(item, "license")
        val licenseVersion = textOf(item, "license_version")
        if (!validId(id) || textOf(item, "category") != "photograph") return null
        // Only an explicit JSON false passes; a missing, null or string value rejects the row.
        if ((item["mature"] as? JsonPrimitive)?.booleanOrNull != false) return null
        // The version must be exactly digit.digit with a major of 1 to 4: "4.0" passes, "4" fails.
        if (license !in listOf("cc0", "pdm", "by", "by-sa") || !Regex("[1-4]\\.[0-9]").matches(licenseVersion)) return null

        val landing = textOf(item, "foreign_landing_url")
        if (landing.length > 2000) return null
        val url = landing.toHttpUrlOrNull() ?: return null
        if (!url.isHttps || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        val licenseUrl = textOf(item, "license_url")
        if (licenseUrl.length > 500) return null
        val licenseHttp = licenseUrl.toHttpUrlOrNull() ?: return null
        if (!licenseHttp.isHttps || licenseHttp.host != "creativecommons.org" || licenseHttp.username.isNotEmpty() || licenseHttp.password.isNotEmpty()) return null
        val prefix = when (license) {
            "cc0" -> "/publicdomain/zero/$licenseVersion/"
            "pdm" -> "/publicdomain/mark/$licenseVersion/"
            else -> "/licenses/$license/$licenseVersion/"
        }
        // For example, licence "by-sa" with version "4.0" requires a path starting
        // "/licenses/by-sa/4.0/".
        if (!licenseHttp.encodedPath.startsWith(prefix)) return null

        // The fallbacks apply after cleaning, so markup-only text also gets them.
        val title = clean(textOf(item, "title"), 180).ifBlank { "图库照片" }
        val creator = clean(textOf(item, "creator"), 100).ifBlank { "作者未署名" }
        val licenseName = when (license) {
            "pdm" -> "Public Domain"
            "cc0" -> "CC0"
            else -> "CC ${license.uppercase(Locale.US)}"
        }
        return PhotoCandidate(
            id = id,
            credit = PhotoCredit(
                title = title,
                creator = creator,
                pageUrl = url.toString(),
                license = "$licenseName $licenseVersion",
                licenseUrl = licenseHttp.toString(),
            ),
        )
    }

    private fun textOf(item: JsonObject, key: String): String = (item[key] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
}
