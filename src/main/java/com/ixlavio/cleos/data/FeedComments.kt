/*
 * Converts between JSON array text and a list of FeedComment, and trims and checks comment text
 * before use.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** JSON <-> List<FeedComment>, plus input validation. */
object FeedComments {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun decode(raw: String?): List<FeedComment> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON gives an empty list instead of an exception, the same result as null or
        // blank input.
        return runCatching { json.decodeFromString(ListSerializer(FeedComment.serializer()), raw) }
            .getOrDefault(emptyList())
    }

    fun encode(comments: List<FeedComment>): String =
        json.encodeToString(ListSerializer(FeedComment.serializer()), comments)

    /** Validate and trim a comment. Throws on empty / >4000 chars. */
    fun text(raw: String): String {
        val s = raw.trim()
        // The length is checked after trimming, so 4000 characters with extra spaces around them
        // still pass.
        require(s.isNotBlank() && s.length <= 4000) { "请输入 1–4000 字的内容" }
        return s
    }
}
