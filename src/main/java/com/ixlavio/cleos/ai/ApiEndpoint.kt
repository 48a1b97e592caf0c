package com.ixlavio.cleos.ai

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * URL arithmetic for OpenAI-compatible endpoints: derives the chat and model
 * URLs from a base URL that may or may not already end in "/chat/completions".
 */
data class ApiEndpoint(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
) {
    private val base: String
        get() = baseUrl.trim().trimEnd(*charArrayOf('/')).removeSuffix("/chat/completions")

    val chatUrl: String get() = "$base/chat/completions"
    val modelsUrl: String get() = "$base/models"

    /**
     * The same service with a version segment appended to the base. Null when
     * the base has no scheme, or when the path already ends in a version segment.
     */
    val withV1: ApiEndpoint?
        get() {
            if ("://" !in base) return null
            val path = base.substringAfter("://", "").substringAfter('/', "")
            val lastSegment = path.trimEnd(*charArrayOf('/')).substringAfterLast('/')
            if (VERSION.matches(lastSegment)) return null
            return copy(baseUrl = base + "/v1")
        }

    private companion object {
        private val VERSION = Regex("v[0-9]+(?:beta|alpha)?[0-9]*", RegexOption.IGNORE_CASE)
    }
}
