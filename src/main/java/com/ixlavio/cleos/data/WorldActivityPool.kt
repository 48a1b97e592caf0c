package com.ixlavio.cleos.data

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WorldActivityPool(dir: File) {
    private val file = File(dir, "world_activity_pool.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    /** In-memory copy of the persisted state; loaded lazily from disk on first access. */
    private val cachedState = AtomicReference<WorldActivityStoreState?>(null)

    private fun loadLocked(): WorldActivityStoreState {
        cachedState.get()?.let { return it }
        val loaded = if (file.isFile) {
            runCatching { json.decodeFromString<WorldActivityStoreState>(file.readText()) }.getOrNull()
        } else {
            null
        } ?: WorldActivityStoreState()
        cachedState.set(loaded)
        return loaded
    }

    private fun saveLocked(state: WorldActivityStoreState) {
        cachedState.set(state)
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(state))
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        }
    }

    fun recordPair(
        targetTaId: Long,
        kind: String,
        summary: String,
        actorId: Long = 0L,
        actorName: String = "对方",
        nowMs: Long = System.currentTimeMillis(),
        dedupWindowMs: Long = 0L,
        replaceSameKind: Boolean = false
    ) {
        val cleanSummary = summary.trim().take(160)
        if (targetTaId <= 0L || cleanSummary.isEmpty()) return
        synchronized(lock) {
            val state = loadLocked()
            val oldSeen = state.seenByTa[targetTaId.toString()] ?: 0L
            if (dedupWindowMs > 0L) {
                val recent = state.events.lastOrNull {
                    it.scope == WorldActivityScope.PAIR &&
                        it.targetTaId == targetTaId &&
                        it.kind == kind &&
                        it.actorId == actorId
                }
                if (recent != null && nowMs - recent.createdAt in 0..dedupWindowMs) return
            }
            val baseEvents = if (replaceSameKind) {
                state.events.filterNot {
                    it.scope == WorldActivityScope.PAIR &&
                        it.targetTaId == targetTaId &&
                        it.kind == kind &&
                        it.actorId == actorId &&
                        it.seq > oldSeen
                }
            } else {
                state.events
            }
            val event = WorldActivityEvent(
                seq = state.nextSeq,
                scope = WorldActivityScope.PAIR,
                actorId = actorId,
                actorName = actorName.trim().ifEmpty { if (actorId == 0L) "对方" else "TA" },
                targetTaId = targetTaId,
                kind = kind,
                summary = cleanSummary,
                createdAt = nowMs
            )
            saveLocked(
                state.copy(
                    nextSeq = state.nextSeq + 1L,
                    events = pruneEvents(baseEvents + event, nowMs)
                )
            )
        }
    }

    fun recordPublic(
        actorId: Long,
        actorName: String,
        kind: String,
        summary: String,
        nowMs: Long = System.currentTimeMillis(),
        dedupWindowMs: Long = 0L
    ) {
        val cleanSummary = summary.trim().take(160)
        if (cleanSummary.isEmpty()) return
        synchronized(lock) {
            val state = loadLocked()
            if (dedupWindowMs > 0L) {
                val recent = state.events.lastOrNull {
                    it.scope == WorldActivityScope.PUBLIC &&
                        it.actorId == actorId &&
                        it.kind == kind &&
                        it.summary == cleanSummary
                }
                if (recent != null && nowMs - recent.createdAt in 0..dedupWindowMs) return
            }
            val event = WorldActivityEvent(
                seq = state.nextSeq,
                scope = WorldActivityScope.PUBLIC,
                actorId = actorId,
                actorName = actorName.trim().ifEmpty { if (actorId == 0L) "对方" else "TA" },
                targetTaId = null,
                kind = kind,
                summary = cleanSummary,
                createdAt = nowMs
            )
            saveLocked(
                state.copy(
                    nextSeq = state.nextSeq + 1L,
                    events = pruneEvents(state.events + event, nowMs)
                )
            )
        }
    }

    fun unreadFor(
        taId: Long,
        nowMs: Long = System.currentTimeMillis(),
        maxItems: Int = 6,
        maxAgeMs: Long = DEFAULT_UNREAD_AGE_MS
    ): WorldActivitySnapshot {
        if (taId <= 0L) return WorldActivitySnapshot(0L, emptyList(), "")
        val events: List<WorldActivityEvent>
        synchronized(lock) {
            val state = loadLocked()
            val seen = state.seenByTa[taId.toString()] ?: 0L
            events = state.events
                .filter {
                    it.seq > seen &&
                        (nowMs - it.createdAt) <= maxAgeMs &&
                        it.actorId != taId &&
                        when (it.scope) {
                            WorldActivityScope.PAIR -> it.targetTaId == taId
                            WorldActivityScope.PUBLIC -> true
                        }
                }
                .takeLast(maxItems.coerceAtLeast(1))
        }
        if (events.isEmpty()) return WorldActivitySnapshot(0L, emptyList(), "")
        val upToSeq = events.maxOf { it.seq }
        val line = events.joinToString("；") {
            val elapsed = relativeTime(nowMs - it.createdAt)
            val name = when {
                it.scope == WorldActivityScope.PAIR && it.actorId == 0L -> "对方"
                it.actorName.isNotBlank() -> it.actorName
                it.actorId != 0L -> "TA"
                else -> "对方"
            }
            "$elapsed$name${it.summary}"
        }
        return WorldActivitySnapshot(
            upToSeq = upToSeq,
            events = events,
            promptLine = "近期世界里的动静（你自然留意到了这些事，完全由你自己决定保持沉默略过，还是顺口提起或去互动，不必逐条回应）：$line"
        )
    }

    fun markSeen(taId: Long, upToSeq: Long) {
        if (taId <= 0L || upToSeq <= 0L) return
        synchronized(lock) {
            val state = loadLocked()
            val key = taId.toString()
            val oldSeen = state.seenByTa[key] ?: 0L
            val nextSeen = maxOf(oldSeen, upToSeq)
            if (nextSeen == oldSeen) return
            saveLocked(state.copy(seenByTa = state.seenByTa + (key to nextSeen)))
        }
    }

    private fun pruneEvents(events: List<WorldActivityEvent>, nowMs: Long): List<WorldActivityEvent> =
        events
            .filter { nowMs - it.createdAt <= RETENTION_MS }
            .takeLast(MAX_EVENTS)

    private fun relativeTime(elapsedMs: Long): String {
        val minutes = elapsedMs.coerceAtLeast(0L) / 60_000L
        return when {
            minutes < 2L -> "刚刚"
            minutes < 60L -> "${minutes}分钟前"
            else -> "${minutes / 60L}小时前"
        }
    }

    companion object {
        private const val MAX_EVENTS = 160
        private const val RETENTION_MS = 3L * 24L * 60L * 60L * 1000L
        private const val DEFAULT_UNREAD_AGE_MS = 24L * 60L * 60L * 1000L
    }
}
