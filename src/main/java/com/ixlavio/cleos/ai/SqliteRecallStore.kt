/*
 * Keeps a per-companion SQLite index of recall documents and answers hybrid queries that merge
 * keyword and vector candidates. upsertAll writes each document to recall_docs, its index tokens
 * to the recall_fts virtual table when that table exists, and its embedding to recall_vectors, all
 * inside one transaction. searchHybrid runs the lexical and vector searches concurrently on the IO
 * dispatcher, loads the union of their keys from recall_docs and hands both ranked key lists to
 * HybridRanker.fuse. Every query step drops the user_diary source type unless the caller allows
 * it.
 */
package com.ixlavio.cleos.ai

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * On-device SQLite index for companion recall.
 * Includes lexical (FTS5 or keyword fallback) and vector candidate retrieval.
 */
class SqliteRecallStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION
) {

    /**
     * Set only inside onCreate, which SQLiteOpenHelper calls only when the database file is first
     * created; when the file already exists it is not called, and this stays false for that
     * process.
     */
    var usesTrigramFts = false
        private set

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS recall_docs (
                doc_key TEXT PRIMARY KEY,
                companion_id INTEGER NOT NULL,
                source_type TEXT NOT NULL,
                timestamp_ms INTEGER NOT NULL,
                speaker TEXT NOT NULL,
                content TEXT NOT NULL,
                tokens TEXT NOT NULL
            )
            """.trimIndent()
        )
        // Covers the companion filter together with the newest-first order used by the keyword
        // fallback scan and the vector scan's join.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_recall_docs_companion ON recall_docs(companion_id, timestamp_ms DESC)")
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS recall_vectors (
                doc_key TEXT PRIMARY KEY,
                companion_id INTEGER NOT NULL,
                dim INTEGER NOT NULL,
                vec BLOB NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_recall_vec_companion ON recall_vectors(companion_id)")
        // Holds key/value pairs.
        db.execSQL("CREATE TABLE IF NOT EXISTS recall_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")

        // Try trigram first; fall back to unicode61 if it is unavailable.
        try {
            // doc_key and companion_id are UNINDEXED, so they are stored but never tokenized; only
            // content and tokens are matched, and companion filtering happens through the join on
            // recall_docs.
            db.execSQL(
                "CREATE VIRTUAL TABLE IF NOT EXISTS recall_fts USING fts5(doc_key UNINDEXED, companion_id UNINDEXED, content, tokens, tokenize='trigram')"
            )
            usesTrigramFts = true
        } catch (_: Exception) {
            // Android's own SQLite has no FTS5 at all: then there is no recall_fts, and searchLexical scans keywords.
            runCatching { db.execSQL(
                "CREATE VIRTUAL TABLE IF NOT EXISTS recall_fts USING fts5(doc_key UNINDEXED, companion_id UNINDEXED, content, tokens, tokenize='unicode61')"
            ) }
            // runCatching swallows a second failure, so the table may use unicode61 or be absent
            // entirely.
            usesTrigramFts = false
        }
    }

    /**
     * With DB_VERSION at 1 nothing runs here; raising the version without adding code leaves
     * existing tables unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Single-version schema; no migrations.
    }

    /**
     * Returns an empty set when the companion has no indexed documents.
     */
    fun existingKeysFor(companionId: Long): Set<String> {
        val db = readableDatabase
        val out = HashSet<String>()
        db.rawQuery(
            "SELECT doc_key FROM recall_docs WHERE companion_id = ?",
            arrayOf(companionId.toString())
        ).use { c ->
            while (c.moveToNext()) out.add(c.getString(0))
        }
        return out
    }

    fun upsertAll(docs: List<RecallDoc>, vectors: Map<String, FloatArray>) {
        // An empty batch returns before the writable database is even opened.
        if (docs.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (doc in docs) {
                val tokenText = CjkTextAnalyzer.toIndexTokens(doc.content)
                // FTS5 tables have no primary key to replace on, so the old row is deleted by
                // doc_key first; otherwise re-upserting a document would leave duplicate matches.
                // runCatching keeps a missing recall_fts table from aborting the batch.
                runCatching { db.delete("recall_fts", "doc_key = ?", arrayOf(doc.docKey)) }
                // CONFLICT_REPLACE on the doc_key primary key overwrites an earlier row for the
                // same document.
                db.insertWithOnConflict(
                    "recall_docs",
                    null,
                    ContentValues().apply {
                        put("doc_key", doc.docKey)
                        put("companion_id", doc.companionId)
                        put("source_type", doc.sourceType)
                        put("timestamp_ms", doc.timestampMs)
                        put("speaker", doc.speaker)
                        put("content", doc.content)
                        put("tokens", tokenText)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                // SQLiteDatabase.insert returns -1 instead of throwing on error, so the document
                // stays stored even when recall_fts does not exist.
                db.insert(
                    "recall_fts",
                    null,
                    ContentValues().apply {
                        put("doc_key", doc.docKey)
                        put("companion_id", doc.companionId)
                        put("content", doc.content)
                        put("tokens", tokenText)
                    }
                )
                // A vector row is written only when the map has an entry for this key; a document
                // without one keeps any vector stored earlier, since nothing deletes it.
                vectors[doc.docKey]?.let { vector ->
                    db.insertWithOnConflict(
                        "recall_vectors",
                        null,
                        ContentValues().apply {
                            put("doc_key", doc.docKey)
                            put("companion_id", doc.companionId)
                            put("dim", vector.size)
                            put("vec", LocalVectorEmbedder.encodeBlob(vector))
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }
            // Any exception before this line makes endTransaction roll back the whole batch, not
            // just the failing document.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    suspend fun searchHybrid(
        companionId: Long,
        query: String,
        queryVec: FloatArray,
        allowUserDiary: Boolean,
        limit: Int,
        nowMs: Long
    ): List<RecallHit> = coroutineScope {
        // Clamped to 16..48: limit 2 gives 8, raised to 16; limit 5 gives 20; limit 20 gives 80,
        // cut to 48.
        val candidateLimit = (limit * 4).coerceIn(16, 48)
        // Bound as a string parameter and compared with '1' inside each SQL filter.
        val diaryAllowedInt = if (allowUserDiary) "1" else "0"
        val lexicalJob = async(Dispatchers.IO) {
            searchLexical(companionId, query, diaryAllowedInt, candidateLimit)
        }
        val vectorJob = async(Dispatchers.IO) {
            searchVector(companionId, queryVec, diaryAllowedInt, candidateLimit)
        }
        // Both jobs start before either is awaited, so they run in parallel; a failure in one
        // propagates through coroutineScope and cancels the other.
        val lexicalKeys = lexicalJob.await()
        val vectorKeys = vectorJob.await()
        // Lexical keys come first, then vector-only keys; distinct keeps the first occurrence,
        // giving at most 96 keys.
        val docKeys = (lexicalKeys + vectorKeys).distinct()
        if (docKeys.isEmpty()) return@coroutineScope emptyList()
        // Keys whose row is missing or filtered out are simply absent from the map passed to fuse.
        val docsByKey = loadDocs(docKeys, allowUserDiary)
        HybridRanker.fuse(lexicalKeys, vectorKeys, docsByKey, nowMs, limit)
    }

    private fun searchLexical(
        companionId: Long,
        query: String,
        diaryAllowedInt: String,
        limit: Int
    ): List<String> {
        val db = readableDatabase
        val out = ArrayList<String>(limit)
        // A query that yields no match expression skips FTS and goes straight to the keyword scan.
        val matchQuery = CjkTextAnalyzer.toFtsMatchQuery(query)

        if (matchQuery.isNotEmpty()) {
            // bm25() returns lower values for better matches, so ascending order puts the best
            // hits first.
            try {
                db.rawQuery(
                    """
                    SELECT d.doc_key
                    FROM recall_fts f
                    JOIN recall_docs d ON d.doc_key = f.doc_key
                    WHERE recall_fts MATCH ?
                      AND d.companion_id = ?
                      AND (d.source_type != 'user_diary' OR ? = '1')
                    ORDER BY bm25(recall_fts)
                    LIMIT ?
                    """.trimIndent(),
                    arrayOf(matchQuery, companionId.toString(), diaryAllowedInt, limit.toString())
                ).use { c ->
                    while (c.moveToNext()) out.add(c.getString(0))
                }
            } catch (_: Throwable) {
                // FTS failures fall through to the keyword scan below.
            }
        }

        // Reached when FTS was skipped, threw (for example because recall_fts is missing) or found
        // nothing.
        if (out.isEmpty()) {
            val terms = CjkTextAnalyzer.extractTerms(query, maxTerms = 12)
            if (terms.isNotEmpty()) {
                val scored = ArrayList<Pair<String, Double>>()
                // Only the 600 most recent documents are scored, so older ones cannot be found by
                // this path.
                db.rawQuery(
                    """
                    SELECT doc_key, content FROM recall_docs
                    WHERE companion_id = ? AND (source_type != 'user_diary' OR ? = '1')
                    ORDER BY timestamp_ms DESC LIMIT 600
                    """.trimIndent(),
                    arrayOf(companionId.toString(), diaryAllowedInt)
                ).use { c ->
                    while (c.moveToNext()) {
                        val key = c.getString(0)
                        // content is declared NOT NULL in the schema, which the non-null assertion
                        // relies on.
                        val score = CjkTextAnalyzer.fallbackBm25Score(terms, c.getString(1)!!)
                        // Documents with a zero score share no terms with the query and are not
                        // candidates.
                        if (score > 0.0) scored.add(key to score)
                    }
                }
                scored.sortByDescending { it.second }
                out.addAll(scored.take(limit).map { it.first })
            }
        }
        return out
    }

    private fun searchVector(
        companionId: Long,
        queryVec: FloatArray,
        diaryAllowedInt: String,
        limit: Int
    ): List<String> {
        val db = readableDatabase
        val scored = ArrayList<Pair<String, Float>>()
        // Brute-force scan: every one of up to 1200 newest vectors for the companion is decoded
        // and compared in memory.
        db.rawQuery(
            """
            SELECT v.doc_key, v.vec
            FROM recall_vectors v
            JOIN recall_docs d ON d.doc_key = v.doc_key
            WHERE v.companion_id = ?
              AND (d.source_type != 'user_diary' OR ? = '1')
            ORDER BY d.timestamp_ms DESC
            LIMIT 1200
            """.trimIndent(),
            arrayOf(companionId.toString(), diaryAllowedInt)
        ).use { c ->
            while (c.moveToNext()) {
                val key = c.getString(0)
                val blob = c.getBlob(1) ?: continue
                val vec = LocalVectorEmbedder.decodeBlob(blob)
                val cos = LocalVectorEmbedder.cosine(queryVec, vec)
                // Only similarities of at least 0.08 become candidates, so the result can be
                // shorter than limit or empty.
                if (cos >= 0.08f) scored.add(key to cos)
            }
        }
        scored.sortByDescending { it.second }
        return scored.take(limit).map { it.first }
    }

    private fun loadDocs(keys: List<String>, allowUserDiary: Boolean): Map<String, RecallDoc> {
        if (keys.isEmpty()) return emptyMap()
        val db = readableDatabase
        // One bound placeholder per key, e.g. three keys give "?,?,?"; searchHybrid passes at most
        // 96 keys.
        val placeholders = keys.joinToString(",") { "?" }
        val sql =
            "SELECT doc_key, companion_id, source_type, timestamp_ms, speaker, content FROM recall_docs WHERE doc_key IN ($placeholders)"
        val out = LinkedHashMap<String, RecallDoc>(keys.size)
        db.rawQuery(sql, keys.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                val sourceType = c.getString(2)
                // Repeats the diary rule so documents loaded here obey the same filter as the
                // searches.
                if (!allowUserDiary && sourceType == "user_diary") continue
                val doc = RecallDoc(
                    docKey = c.getString(0),
                    companionId = c.getLong(1),
                    sourceType = sourceType!!,
                    timestampMs = c.getLong(3),
                    speaker = c.getString(4),
                    content = c.getString(5)
                )
                out[doc.docKey] = doc
            }
        }
        return out
    }

    companion object {
        private const val DB_NAME = "astra_recall_index.db"
        private const val DB_VERSION = 1
    }
}
