/*
 * Validates and fingerprints the text of companion world articles, and checks article lists
 * restored from a backup. validateOutsideBackup first rejects duplicates across the whole list. It
 * then checks each article's URL class, ownership and text. It needs normalize, fingerprint and
 * boundary to agree with how stored content was produced. Any failed check throws
 * IllegalArgumentException via require.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.WorldArticleEntity
import java.security.MessageDigest

object WorldReading {
    const val MAX_TEXT = 500_000
    const val MAX_NOTES = 500

    /**
     * False for a null current or if any of id, createdAt, name, persona, API base URL or model
     * differs.
     */
    fun sameContext(expected: CompanionEntity, current: CompanionEntity?): Boolean =
        current != null && current.id == expected.id && current.createdAt == expected.createdAt &&
            current.name == expected.name && current.persona == expected.persona &&
            current.apiBaseUrl == expected.apiBaseUrl && current.apiModel == expected.apiModel

    /**
     * CRLF is replaced before lone CR, so "a\r\nb" becomes "a\nb", not "a\n\nb".
     */
    fun normalize(raw: String) =
        raw.replace("\r\n", "\n").replace('\r', '\n').trim()

    /**
     * Two lowercase hex digits per byte, so 64 characters for SHA-256.
     */
    fun fingerprint(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // An offset is valid when it lies within the text and does not split a surrogate pair.
    fun boundary(text: String, offset: Int) = offset in 0..text.length && (offset <= 0 ||
        offset >= text.length || !text[offset - 1].isHighSurrogate() || !text[offset].isLowSurrogate())

    fun validateOutsideBackup(owners: Set<Long>, articles: List<WorldArticleEntity>) {
        require(articles.map { it.id }.toSet().size == articles.size) { "世界备份含重复编号" }
        require(articles.map { it.companionId to it.fingerprint }.toSet().size == articles.size) { "世界备份含重复文章" }
        require(articles.map { it.companionId to it.originUrl }.toSet().size == articles.size) { "窗外含重复来源链接" }
        // Each companion may own at most 60 articles.
        require(articles.groupingBy { it.companionId }.eachCount().values.all { it <= 60 }) { "浏览器记录过多" }
        articles.forEach { a ->
            require(a.space == "outside") { "未知的浏览器记录类型" }
            require(WorldOutside.validUrl(a.originUrl) && a.published.length <= 100 &&
                a.published.none(Char::isISOControl) && a.createdAt > 0L && a.content.length <= 3000) { "浏览器来源或摘要无效" }
            // Topic-search URLs are tested before web-search ones, and require a query that
            // query() returns unchanged. Any other URL must carry no search query.
            if (WorldTopicSearch.validUrl(a.originUrl)) {
                require(a.source == "维基百科" &&
                    WorldTopicSearch.query(a.searchQuery) == a.searchQuery && a.published.isEmpty()) { "百科检索词或来源无效" }
            } else if (WorldWebSearch.validWebUrl(a.originUrl)) {
                require(a.source.isNotBlank() && (a.searchQuery.isEmpty() ||
                    WorldTopicSearch.query(a.searchQuery) == a.searchQuery)) { "网页检索词或来源无效" }
            } else {
                require(a.searchQuery.isEmpty()) { "历史订阅摘要不能冒充百科检索结果" }
            }
            require(a.id > 0 && a.companionId in owners && a.title.isNotBlank() && a.title.length <= 120 &&
                a.source.length <= 500) { "浏览器记录归属或标题无效" }
            // Stored content must already be normalized and must hash to its stored fingerprint.
            require(a.content.isNotBlank() && a.content.length <= MAX_TEXT &&
                a.content == normalize(a.content) && a.fingerprint == fingerprint(a.content)) { "浏览器记录正文或版本不完整" }
            // For example, offset 1 inside a two-char surrogate pair fails.
            require(boundary(a.content, a.readOffset)) { "浏览位置无效" }
        }
    }
}
