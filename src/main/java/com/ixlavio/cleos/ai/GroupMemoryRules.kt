/*
 * Validates note titles and content, decides which group messages may become notes, and ranks a
 * group's notes against a query to build a size-limited JSON context. Query and note text become
 * term sets of Latin words and Han bigrams, minus a stopword list. Each note scores three points
 * per query term found in its title and one per term found in its content. selected keeps the
 * group's twelve best notes, and context serializes them with details of their source message.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

object GroupMemoryRules {
    private const val HEADER = "[本群的小本本：用户整理的参考记录]\n"
    const val MAX_NOTES = 100
    const val MAX_SELECTED = 12
    const val MAX_CONTEXT = 6000
    const val MAX_TITLE = 60
    const val MAX_CONTENT = 2000

    fun title(raw: String): String {
        val value = raw.trim()
        // Trimming happens before the length check, so surrounding whitespace never counts, and
        // blank input fails with IllegalArgumentException.
        require(value.isNotEmpty() && value.length <= MAX_TITLE) { "标题需要 1–60 字" }
        return value
    }

    fun content(raw: String): String {
        val value = raw.trim()
        require(value.isNotEmpty() && value.length <= MAX_CONTENT) { "记录需要 1–2000 字" }
        return value
    }

    fun canRemember(row: GroupMessageEntity) =
        row.status == "sent" && row.role in setOf("user", "assistant") &&
            row.content.isNotBlank()

    fun source(groupId: Long, row: GroupMessageEntity) {
        require(row.groupId == groupId && canRemember(row)) { "只能记下本群已经发送的文字" }
    }

    // Latin words of two or more characters; runs of Han characters are split into bigrams.
    private fun terms(raw: String): Set<String> = Regex("[a-z0-9]{2,}|[\\p{IsHan}]+")
        .findAll(raw.lowercase()).flatMap {
            val value = it.value
            // "记得开会" yields "记得", "得开" and "开会", then the stopword subtraction drops "记得"; a lone
            // Han character stays whole.
            if (value.first().code > 127 && value.length > 1) value.windowed(2).asSequence()
            else sequenceOf(value)
        }.toSet() - setOf("我们", "你们", "他们", "什么", "可以", "这个", "那个", "一下",
        "记得", "the", "please", "that", "this")

    /**
     * A single Han character can never equal a bigram token, so it falls back to a substring
     * search of the raw text.
     */
    private fun matches(term: String, text: String, tokens: Set<String>) =
        term in tokens || (term.length == 1 && term.first().code > 127 && term in text)

    // Title matches weigh three times as much as content matches.
    private fun score(note: GroupMemoryEntity, wanted: Set<String>): Int {
        val title = terms(note.title)
        val content = terms(note.content)
        // For query terms {"会议", "预算"}, a title holding "会议" and content holding both score 3 + 2
        // = 5.
        return wanted.count { matches(it, note.title, title) } * 3 +
            wanted.count { matches(it, note.content, content) }
    }

    fun selected(groupId: Long, notes: List<GroupMemoryEntity>, query: String): List<GroupMemoryEntity> {
        val wanted = terms(query.take(8000))
        // Zero-score notes are still kept when there is room, ordered newest first.
        return notes.filter { it.groupId == groupId }.sortedWith(
            compareByDescending<GroupMemoryEntity> { score(it, wanted) }
                .thenByDescending { it.updatedAt }.thenByDescending { it.id }
        ).take(MAX_SELECTED)
    }

    fun sourceLabel(note: GroupMemoryEntity, row: GroupMessageEntity?) =
        if (note.sourceKind == "manual") "手动记下"
        else if (row != null && row.id == note.sourceMessageId && row.groupId == note.groupId)
            "来自${if (row.role == "user") "用户" else row.speakerName.ifBlank { "TA" }}的群消息"
        else "来自群消息 · 原消息已移除"

    fun context(
        groupId: Long,
        notes: List<GroupMemoryEntity>,
        query: String,
        sources: List<GroupMessageEntity>,
    ): String {
        // Messages from other groups are dropped, so such a note gets no origin fields and the
        // "原消息已移除" label.
        val origins = sources.filter { it.groupId == groupId }.associateBy { it.id }
        val accepted = mutableListOf<JsonObject>()
        for (note in selected(groupId, notes, query)) {
            val source = origins[note.sourceMessageId]
            val item = buildJsonObject {
                put("记录编号", note.id)
                put("标题", note.title)
                put("内容", note.content)
                put("整理时间", Instant.ofEpochMilli(note.updatedAt)
                    .atZone(ZoneId.systemDefault()).toString())
                put("来源", sourceLabel(note, source))
                source?.let {
                    put("原消息编号", it.id)
                    put("原发言角色", it.role)
                    it.speakerId?.let { id -> put("原作者成员编号", id) }
                    put("原发言时间", Instant.ofEpochMilli(it.createdAt)
                        .atZone(ZoneId.systemDefault()).toString())
                }
            }
            // The whole array including this item is measured; an oversized item is skipped, but
            // later smaller ones may still fit.
            if (HEADER.length + JsonArray(accepted + item).toString().length <= MAX_CONTEXT)
                accepted.add(item)
        }
        // Returns an empty string when no note fits, rather than a bare header.
        return accepted.takeIf { it.isNotEmpty() }?.let { HEADER + JsonArray(it) }.orEmpty()
    }
}
