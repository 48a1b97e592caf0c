/*
 * Stores saved endpoint and model pairs as JSON, checks that a URL and model name are usable, and
 * builds the updated list when a pair is saved. The save path first requires valid(), then finds
 * an existing entry through matches(). matches() compares addresses in a normalized form, so small
 * spelling differences in the URL still count as the same endpoint. The saved entry always goes
 * first, and any older entry with the same id is dropped.
 */
package com.ixlavio.cleos.data

import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 接口与模型配置的纯规则：序列化、校验、匹配与保存。
 */
object ModelProfileRules {
    /**
     * ignoreUnknownKeys lets decode accept stored JSON that carries fields ModelProfile does not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(profiles: List<ModelProfile>): String =
        json.encodeToString(profiles)

    /**
     * Null or blank input gives an empty list, but malformed JSON still throws from
     * decodeFromString.
     */
    fun decode(raw: String?): List<ModelProfile> =
        if (raw.isNullOrBlank()) emptyList() else json.decodeFromString<List<ModelProfile>>(raw)

    /**
     * A URL with no scheme leaves uri.scheme null, and the call on it throws; runCatching turns
     * that, and any parse error, into false.
     */
    fun valid(url: String, model: String): Boolean = runCatching {
        val uri = URI(url.trim())
        uri.scheme.lowercase(Locale.ROOT) in setOf("https", "http") &&
            !uri.host.isNullOrBlank() &&
            model.isNotBlank()
    }.getOrDefault(false)

    fun matches(profile: ModelProfile, url: String, model: String): Boolean =
        addressOf(profile.baseUrl) == addressOf(url.trim()) && profile.model == model.trim()

    /** The endpoint an address names: scheme and host case-free, no trailing slash or /chat/completions. */
    private fun addressOf(url: String): String = runCatching {
        val uri = URI(url.trim().trimEnd('/').removeSuffix("/chat/completions").trimEnd('/'))
        // The fragment is passed as null, so it never takes part in the comparison.
        URI(uri.scheme.lowercase(Locale.ROOT), uri.userInfo, uri.host.lowercase(Locale.ROOT), uri.port, uri.path, uri.query, null).toString()
    }.getOrDefault(url.trim())

    fun saved(
        profiles: List<ModelProfile>,
        url: String,
        model: String,
        name: String?
    ): List<ModelProfile> {
        // An invalid pair throws IllegalArgumentException instead of returning the list.
        require(valid(url, model)) { "先填好接口地址和模型名称" }
        val match = profiles.firstOrNull { matches(it, url, model) }
        // 用户清空旧模型后，下一次自动保存不能把刚忘掉的模型重新塞回列表。
        if (match?.forgotten == true && name == null) return profiles
        // Reusing the matched id makes the filter below replace the old entry rather than add a
        // duplicate.
        val profile = ModelProfile(
            id = match?.id ?: UUID.randomUUID().toString(),
            name = name?.trim()?.take(64)?.takeIf(String::isNotEmpty)
                ?: match?.name
                ?: model.trim().take(64),
            baseUrl = url.trim(),
            model = model.trim(),
            // 自动记住不会清除用户手动保存过的标记。
            userSaved = name != null || match?.isUserSaved == true
        )
        return listOf(profile) + profiles.filterNot { it.id == profile.id }
    }
}
