/*
 * Decides which direct and group messages can be translated, and builds a stamp that ties a
 * translation to its message. Each source overload returns null for a message that has a
 * non-positive id, is not from the assistant, or carries an error or a special payload. Otherwise
 * the text is passed through StickerText.without and trimmed. The stamp covers the translation
 * key, parent id, creation time and cleaned text, so changing any of these changes the stamp.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

object MessageTranslationRules {
    /**
     * Longest cleaned source text accepted, in characters; a longer message has no source and no
     * stamp.
     */
    const val MAX_SOURCE = 12_000
    const val MAX_TRANSLATION = 24_000

    val languages: LinkedHashMap<String, String> = linkedMapOf(
        "zh-CN" to "简体中文",
        "zh-TW" to "繁體中文",
        "en" to "英语",
        "ja" to "日语",
        "ko" to "韩语",
        "fr" to "法语",
        "es" to "西班牙语",
        "de" to "德语",
        "ru" to "俄语",
        "pt" to "葡萄牙语",
    )

    fun source(message: MessageEntity): String? {
        if (message.id <= 0 || message.role != "assistant" || message.error != null ||
            message.call != null || message.feedShare != null) return null
        return words(message.content)
    }

    fun source(message: GroupMessageEntity): String? {
        if (message.id <= 0 || message.role != "assistant" || message.status != "sent" ||
            message.error != null || message.speakerId == null ||
            message.content.startsWith("[群通话")) return null
        return words(message.content)
    }

    private fun words(raw: String): String? {
        val source = StickerText.without(raw).trim()
        // A blank result, or text longer than MAX_SOURCE, yields null.
        return source.takeIf { it.isNotBlank() && it.length <= MAX_SOURCE }
    }

    fun stamp(key: TranslationKey, parent: Long, createdAt: Long, source: String): String =
        WorldReading.fingerprint(buildJsonArray {
            add(key.group)
            add(key.id)
            add(parent)
            add(createdAt)
            add(source)
        }.toString())

    fun stamp(message: MessageEntity): String? {
        val source = source(message) ?: return null
        return stamp(TranslationKey(false, message.id), message.conversationId, message.createdAt, source)
    }

    fun stamp(message: GroupMessageEntity): String? {
        val source = source(message) ?: return null
        return stamp(TranslationKey(true, message.id), message.groupId, message.createdAt, source)
    }
}
