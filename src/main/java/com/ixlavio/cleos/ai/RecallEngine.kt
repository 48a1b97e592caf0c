/*
 * Answers a companion's recall query with a text digest of matching memories. Each recall first
 * brings the shared SqliteRecallStore up to date from chat messages, diaries and letters in the
 * database. It then embeds the query with LocalVectorEmbedder and asks the store for hybrid hits.
 * The hits are formatted as dated, role-tagged lines. The mutex serialises the sync step so that
 * concurrent recalls read and write index keys one at a time.
 */
package com.ixlavio.cleos.ai

import android.content.Context
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.db.AppDatabase
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Query-time recall over one companion's own memory:
 *  1. index any DB-resident memory not yet in the vector store,
 *  2. hybrid score the query against it,
 *  3. render the top hits as text.
 *
 * Indexing is by document key; one sync runs at a time under a mutex.
 */
class RecallEngine(
    context: Context,
    private val db: AppDatabase,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
) {
    private val store = SqliteRecallStore(context)
    private val syncMutex = Mutex()
    private val stampFmt = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA)

    suspend fun recall(
        companionId: Long,
        query: String,
        limit: Int = 5,
        allowUserDiary: Boolean = true,
    ): String {
        val q = query.trim()
        // A blank or whitespace-only query returns a fixed message without syncing or searching.
        if (q.isEmpty()) return "你试着想了一下，但还没确定要回想什么主题。"

        // Sync runs before the search so that memories added since the last call can already
        // match.
        syncForCompanion(companionId, allowUserDiary)

        val qVec = withContext(Dispatchers.Default) { LocalVectorEmbedder.embed(q) }
        // The limit is clamped, so 0 becomes 1 and 25 becomes 10.
        val hitLimit = limit.coerceIn(1, 10)
        val hits = store.searchHybrid(companionId, q, qVec, allowUserDiary, hitLimit, clock())
        if (hits.isEmpty()) {
            return "你仔细翻了翻记忆，暂时没想起和「$q」直接相关的旧对话或记录。"
        }
        val z = zone()
        val body = hits.joinToString("\n") { h ->
            val doc = h.doc
            // A non-positive timestamp gets a fixed fallback label instead of a formatted date.
            val stamp = if (doc.timestampMs > 0) {
                Instant.ofEpochMilli(doc.timestampMs).atZone(z).format(stampFmt)
            } else "早先"
            // Documents from diaries and letters are labelled by source type; chat documents fall
            // back to the speaker, and any speaker other than "user" counts as the companion.
            val role = when (doc.sourceType) {
                "ai_diary" -> "你写的日记"
                "letter" -> "来信"
                "user_diary" -> "对方的日记"
                else -> if (doc.speaker == "user") "对方说" else "你说"
            }
            // Whitespace runs collapse to single spaces before the 220-character cut, so line
            // breaks cannot split a hit across lines.
            val snippet = doc.content.replace(Regex("\\s+"), " ").trim().take(220)
            "- [$stamp · $role] $snippet"
        }
        return "你仔细回想了一下，想起这些相关的片段：\n$body"
    }

    private suspend fun syncForCompanion(companionId: Long, allowUserDiary: Boolean) {
        // The lock is taken before the try block, so unlock only runs after the lock was acquired.
        syncMutex.lock()
        try {
        // Only keys are compared, so a document whose key is already stored is skipped even if its
        // content has changed.
        val existing = withContext(Dispatchers.IO) { store.existingKeysFor(companionId) }
        val fresh = ArrayList<RecallDoc>()

        // Chat: the last 1000 messages, stickers stripped.
        db.messages().saidLately(companionId, 1000).forEach { m ->
            val key = "msg:${m.id}"
            if (key in existing) return@forEach
            val raw = if (m.role == "assistant") WakeOutput.message(m.content, m.proactive, true).orEmpty()
            else m.content
            // Sticker tags of the form [[sticker:...]] are removed before the length check.
            val clean = raw.replace(Regex("\\[\\[sticker:[^\\]]+]]"), "").trim()
            // Messages under 3 characters after stripping, such as sticker-only ones, are not
            // indexed.
            if (clean.length < 3) return@forEach
            fresh += RecallDoc(key, companionId, "chat", m.createdAt, m.role, clean.take(600))
        }

        // Diaries: the most recent 150.
        db.diary().recent(allowUserDiary, companionId, 150).forEach { d ->
            val type = if (d.author == "me") "user_diary" else "ai_diary"
            // Key prefixes keep ids from different tables from colliding in the store.
            val key = "diary:${d.id}"
            if (key in existing) return@forEach
            val body = DiaryBlocks.plainText(DiaryBlocks.decode(d.blocks)).trim()
            // Title and body are joined only when non-empty, so a diary with no title indexes the
            // body alone.
            val text = listOf(d.title.trim(), body).filter { it.isNotEmpty() }.joinToString("：")
            if (text.isEmpty()) return@forEach
            fresh += RecallDoc(key, companionId, type, d.createdAt, d.author, text.take(800))
        }

        // Letters: all of them.
        db.letters().allFor(companionId).forEach { l ->
            val key = "letter:${l.id}"
            if (key in existing) return@forEach
            val text = listOf(l.title.trim(), l.content.trim()).filter { it.isNotEmpty() }.joinToString("：")
            if (text.isEmpty()) return@forEach
            fresh += RecallDoc(key, companionId, "letter", l.createdAt, l.author, text.take(800))
        }

        // When nothing is new, no embedding or store write happens.
        if (fresh.isNotEmpty()) {
            // Vectors are keyed by docKey so upsertAll can pair each document with its embedding.
            val vecs = withContext(Dispatchers.Default) {
                fresh.associate { it.docKey to LocalVectorEmbedder.embed(it.content) }
            }
            withContext(Dispatchers.IO) { store.upsertAll(fresh, vecs) }
        }
        } finally {
            syncMutex.unlock()
        }
    }
}
