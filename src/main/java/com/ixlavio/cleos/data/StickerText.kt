package com.ixlavio.cleos.data

/** Sticker tokens `[[sticker:名字]]` inside message text. */
object StickerText {
    private val pattern = Regex("\\[\\[\\s*sticker\\s*[:：]\\s*([^\\]]+?)\\s*]]")

    fun token(name: String): String = "[[sticker:$name]]"

    /** Readable text: each token becomes `[名字]`. */
    fun plain(text: String): String = text.replace(pattern) { "[${it.groupValues[1]}]" }

    /** The text with every token removed. */
    fun without(raw: String): String = raw.replace(pattern, "")

    /** Writes the model's tokens in the canonical form when the sticker is in [book]; others stay as written. */
    fun normalizeModelTokens(text: String, book: StickerBook): String =
        text.replace(pattern) { match -> book.find(match.groupValues[1])?.let { token(it.name) } ?: match.value }

    /**
     * A message as the model sees it in history: a token stays only while the sticker may be sent
     * ([sendStickers], and in [ownedIds] unless that is null); otherwise it becomes `[表情：描述]`.
     */
    fun forHistory(text: String, book: StickerBook, sendStickers: Boolean, ownedIds: Set<Long>?): String =
        text.replace(pattern) { match ->
            val sticker = book.find(match.groupValues[1])
            if (sendStickers && sticker != null && (ownedIds == null || sticker.id in ownedIds)) token(sticker.name)
            else "[表情：${sticker?.description?.ifBlank { null } ?: match.groupValues[1]}]"
        }
}
