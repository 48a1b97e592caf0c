/*
 * Links memories to the chat messages they came from and labels their date ranges. Every summary
 * and detail becomes a target named by a SHA-256 hex digest of its text. A trace ties one target
 * to one eligible message by its id, role, time and content hash. decode accepts only well-formed
 * trace lists, and revised carries traces across an edit.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.security.MessageDigest
import java.time.LocalDate
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object MemoryContext {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val serializer = ListSerializer(MemoryTrace.serializer())
    /**
     * The result is 64 lowercase hex characters, which is the form decode requires for targets and
     * message hashes.
     */
    fun hash(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * The hash covers id, time, role and content, so any later edit to the message makes matches
     * fail.
     */
    fun messageHash(m: MessageEntity): String = hash("${m.conversationId}:${m.id}:${m.createdAt}:${m.role}:${m.content}")
    fun eligible(m: MessageEntity): Boolean = m.id > 0L && m.conversationId > 0L && m.role in setOf("user", "assistant") &&
        m.note == null && m.error == null && m.letterId == null && m.content.isNotBlank()
    /**
     * The summary target comes first, then one target per detail; identical detail texts give
     * identical targets.
     */
    fun targets(m: MemoryEntity): List<String> =
        listOf("summary:${hash(m.summary)}") + MemoryDetails.decode(m.details).map { "detail:${hash(it)}" }
    /**
     * A trace is dropped once the text it points to has changed, because that text's hash is no
     * longer among the targets.
     */
    fun traces(m: MemoryEntity): List<MemoryTrace> = decode(m.provenance).filter { it.target in targets(m) }
    fun decode(raw: String): List<MemoryTrace> = runCatching {
        // On any size, parse or rule failure the result is an empty list, never a partial one.
        if (raw.length > 24_000) return emptyList()
        val decoded = json.decodeFromString(serializer, raw)
        // A list may hold at most 31 traces, and no target may repeat. A quoted trace needs a
        // non-empty span, and an unquoted one must be 0..0.
        val valid = decoded.size <= 31 && decoded.all {
            it.target.matches(Regex("(summary|detail):[0-9a-f]{64}")) && it.messageHash.matches(Regex("[0-9a-f]{64}")) &&
            it.messageId > 0L && it.conversationId > 0L && it.at >= 0L &&
            it.role in setOf("user", "assistant") && it.quoteStart >= 0 &&
            when (it.quoted) {
                true -> it.quoteEnd > it.quoteStart
                else -> it.quoteStart == 0 && it.quoteEnd == 0
            }
        } && decoded.map { it.target }.distinct().size == decoded.size
        if (valid) decoded else emptyList()
    }.getOrDefault(emptyList())
    fun trace(message: MessageEntity, quote: String? = null): MemoryTrace {
        require(eligible(message))
        val clean = quote?.trim().orEmpty()
        // indexOf takes the first match: quote "ab" in "xabab" gives start 1 and end 3.
        val start = if (clean.isEmpty()) 0 else message.content.indexOf(clean)
        require(start >= 0) { "摘录与原消息不一致" }
        // The target is left empty here; revised fills it in by copying the trace.
        return MemoryTrace("", message.conversationId, message.id, messageHash(message), message.createdAt, message.role,
            clean.isNotEmpty(), start, start + clean.length)
    }
    /** 编辑应保留原摘要和明细自己的有效来源，再把修改产生的新条目归到本次整理来源。 */
    fun revised(before: MemoryEntity?, next: MemoryEntity, source: MemoryTrace? = null): MemoryEntity {
        val existing = before?.let(::traces).orEmpty().associateBy(MemoryTrace::target)
        val previousTargets = before?.let(::targets).orEmpty()
        // Example: before has summary S and detail D, and next changes D to E. S keeps its old
        // trace, E gets a copy of source, and D's trace is dropped. A target that existed before
        // without a trace gets no source.
        val kept = targets(next).distinct().mapNotNull { target ->
            existing[target] ?: source?.takeIf { target !in previousTargets }?.copy(target = target)
        }
        return next.copy(provenance = json.encodeToString(serializer, kept))
    }
    fun matches(trace: MemoryTrace, message: MessageEntity): Boolean =
        eligible(message) && trace.messageId == message.id &&
            trace.conversationId == message.conversationId &&
            trace.role == message.role && trace.at == message.createdAt &&
            trace.messageHash == messageHash(message) &&
            trace.quoteEnd <= message.content.length
    /**
     * Blank input gives null; text that LocalDate.parse rejects throws instead.
     */
    fun day(raw: String): Long? = raw.trim().takeIf(String::isNotEmpty)?.let { LocalDate.parse(it).toEpochDay() }
    fun date(day: Long?): String = day?.let { LocalDate.ofEpochDay(it).toString() }.orEmpty()
    fun valid(m: MemoryEntity): Boolean {
        if (m.temporalState !in setOf("current", "past")) return false
        return runCatching {
            // Out-of-range epoch days throw here, and runCatching turns that into false.
            m.validFromDay?.let(LocalDate::ofEpochDay); m.validUntilDay?.let(LocalDate::ofEpochDay)
            m.validFromDay == null || m.validUntilDay == null || m.validFromDay <= m.validUntilDay
        }.getOrDefault(false)
    }
    fun status(m: MemoryEntity, today: LocalDate = LocalDate.now()): String {
        val from = m.validFromDay
        val until = m.validUntilDay
        // Order matters: "past" overrides every date, and an expired range is checked before a
        // range that has not started.
        return when {
            m.temporalState == "past" -> "过去的经历"
            until != null && today.toEpochDay() > until -> "已过适用日期 · 历史参考"
            from != null && today.toEpochDay() < from -> "尚未到适用日期"
            m.kind == "recent" && until == null -> "近期记录 · 是否仍适用需结合近况"
            else -> "当前参考"
        }
    }
    fun timing(m: MemoryEntity, today: LocalDate = LocalDate.now()): String =
        buildString {
            append(status(m, today))
            // The date suffix appears only when at least one bound is set, and a missing side
            // shows the placeholder.
            if (m.validFromDay != null || m.validUntilDay != null) {
                val from = date(m.validFromDay).ifEmpty { "未注明" }
                val until = date(m.validUntilDay).ifEmpty { "未注明" }
                append("（适用日期：$from 至 $until）")
            }
        }
    fun validateBackup(rows: List<MemoryEntity>, owners: Set<Long>) {
        // "[]" is the only provenance allowed to hold no traces; any other text that decodes to an
        // empty list fails.
        require(rows.all { it.companionId in owners && valid(it) && it.provenance.length <= 24_000 &&
            (it.provenance == "[]" || decode(it.provenance).isNotEmpty()) }) { "记忆的归属、时间或来源格式无效" }
    }
}
