/*
 * Holds the validation, comparison and merge rules for memory rows, and the JSON encoding of row
 * lists. Text is normalized before it is compared, so duplicate checks, fact hashes and
 * destructive-change detection treat text that differs only in case, spacing or compatibility
 * forms as equal. merge folds 2–5 compatible rows into the first one and carries their provenance
 * traces across. validateBackup checks imported changes and blocks against the known owners, and
 * throws IllegalArgumentException on any violation.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.MemoryKinds
import com.ixlavio.cleos.data.db.MemoryBlockEntity
import com.ixlavio.cleos.data.db.MemoryChangeEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object MemoryRules {
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
    private val serializer = ListSerializer(MemoryEntity.serializer())

    fun normalize(s: String) = Normalizer.normalize(s, Normalizer.Form.NFKC).trim().replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)
    /**
     * Keeps the first spelling of each normalized duplicate, so ["A b", " a  B"] becomes ["A b"].
     */
    fun unique(details: List<String>): List<String> = details.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy(::normalize)
    fun facts(m: MemoryEntity): List<String> = (listOf(m.summary) + MemoryDetails.decode(m.details)).map(::normalize).filter { it.isNotBlank() }
    fun hashes(m: MemoryEntity): List<String> = facts(m).map(MemoryContext::hash).distinct()
    /**
     * With encodeDefaults on, every field is serialized, so a change to any field changes the
     * revision hash.
     */
    fun revision(m: MemoryEntity): String = MemoryContext.hash(json.encodeToString(MemoryEntity.serializer(), m))
    fun encode(rows: List<MemoryEntity>): String = json.encodeToString(serializer, rows)
    /**
     * The length check runs before parsing, so input over 1,000,000 characters throws instead of
     * being decoded.
     */
    fun decode(raw: String): List<MemoryEntity> = { require(raw.length <= 1_000_000); json.decodeFromString(serializer, raw) }()

    /**
     * Returns true when next loses information: the summary changed exactly, a normalized old
     * detail is missing, or the kind, name or time fields differ. Adding details alone is not
     * destructive.
     */
    fun destructive(before: MemoryEntity, next: MemoryEntity): Boolean {
        if (before.summary != next.summary) return true
        val a = MemoryDetails.decode(next.details).map(::normalize)
        val b = MemoryDetails.decode(before.details).map(::normalize)
        return !a.containsAll(b) || before.kind != next.kind || before.name != next.name || before.temporalState != next.temporalState || before.validFromDay != next.validFromDay || before.validUntilDay != next.validUntilDay
    }

    fun valid(m: MemoryEntity): Boolean {
        // Names may be at most 30 characters and summaries at most 120, and both must be
        // non-blank.
        if (m.companionId <= 0 || MemoryKinds.of(m.kind) == null || m.name.isBlank() || m.name.length > 30 || m.summary.isBlank() || m.summary.length > 120) return false
        val d = MemoryDetails.decode(m.details)
        return d.size <= 30 && d.all { it.isNotBlank() && it.length <= 300 } && MemoryContext.valid(m)
    }

    fun merge(rows: List<MemoryEntity>, at: Long): MemoryEntity {
        require(rows.size in 2..5 && rows.map { it.id }.distinct().size == rows.size && rows.all { it.id > 0 && !it.pinned }) { "需选择 2–5 条不同且未钉住的记忆" }
        val target = rows.first()
        require(rows.all { it.companionId == target.companionId && it.kind == target.kind && it.temporalState == target.temporalState && it.validFromDay == target.validFromDay && it.validUntilDay == target.validUntilDay }) { "归属、分类或适用时间不同，需分别保留" }
        // Details from all rows are gathered. Each non-target summary is added as a detail unless
        // it normalizes to the target's summary.
        val raw = rows.flatMap { MemoryDetails.decode(it.details) + if (it.id != target.id && normalize(it.summary) != normalize(target.summary)) listOf(it.summary) else emptyList() }
        val details = unique(raw)
        // Checked after deduplication; nothing is truncated, so a merge that is too large fails
        // instead.
        require(details.size <= 30) { "合并会超过 30 条细节，请先手动整理，未截掉任何内容" }
        val merged = target.copy(details = MemoryDetails.encode(details), updatedAt = at)
        // A merged row's summary becomes a detail, so its summary trace is also kept under the detail target.
        val traces = rows.flatMap {
            MemoryContext.traces(it).flatMap { tr ->
                if (it.id == target.id || tr.target != "summary:${MemoryContext.hash(it.summary)}" || normalize(it.summary) == normalize(target.summary)) listOf(tr) else listOf(tr, tr.copy(target = "detail:${MemoryContext.hash(it.summary)}"))
            }
        }.groupBy { it.target }.mapValues { (_, v) -> v.maxWith(compareBy<MemoryTrace> { it.quoted }.thenBy { it.at }) }
        // Only traces whose target still exists in the merged row are kept, in the order that
        // targets returns.
        return merged.copy(provenance = json.encodeToString(ListSerializer(MemoryTrace.serializer()), MemoryContext.targets(merged).distinct().mapNotNull(traces::get)))
    }

    fun validateBackup(changes: List<MemoryChangeEntity>, blocks: List<MemoryBlockEntity>, owners: Set<Long>) {
        // runCatching turns any decode or require failure into false. After-rows may have id 0
        // only in pending or rejected changes, each side holds at most 5 rows, and each companion
        // may have at most 100 changes.
        require(changes.map { it.id }.distinct().size == changes.size && changes.all { c -> c.id > 0 && c.companionId in owners && c.actor in setOf("ai", "user", "organizer") && c.state in setOf("pending", "applied", "undone", "rejected", "review") && c.reason.length <= 500 && c.createdAt >= 0 && c.action in setOf("remember", "update", "manual", "merge", "review") && runCatching { decode(c.beforeRows).all { it.id > 0 } && (decode(c.beforeRows) + decode(c.afterRows)).all { it.id >= 0 && (it.id > 0 || c.state in setOf("pending", "rejected")) && it.companionId == c.companionId && valid(it) } && decode(c.beforeRows).size <= 5 && decode(c.afterRows).size <= 5 }.getOrDefault(false) } && changes.groupBy { it.companionId }.values.all { it.size <= 100 }) { "记忆变更记录无效" }
        // Each companion and factHash pair must be unique, and the hash must be 64 lowercase hex
        // characters.
        require(blocks.map { it.companionId to it.factHash }.distinct().size == blocks.size && blocks.all { it.companionId in owners && it.createdAt >= 0 && it.factHash.matches(Regex("[0-9a-f]{64}")) }) { "记忆遗忘规则无效" }
    }
}
