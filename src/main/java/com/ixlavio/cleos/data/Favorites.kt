package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.FavoriteEntity
import kotlinx.coroutines.flow.Flow

/** Saved messages and letters, each with the user's note. */
class Favorites(
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    val all: Flow<List<FavoriteEntity>> = db.favorites().observeAll()

    fun observe(id: Long): Flow<FavoriteEntity?> = db.favorites().observe(id)

    /** Saves messages [ids] of [conversationId] as one favorite; the same messages saved again give the saved one. */
    suspend fun save(conversationId: Long, ids: Set<Long>): FavoriteEntity {
        val conversation = db.conversations().get(conversationId) ?: error("原对话已不存在")
        val history = db.messages().forFavorite(conversationId)
        val letters = history.mapNotNull { it.letterId }.mapNotNull { db.letters().get(it) }.associateBy { it.id }
        val parts = FavoriteContent.select(history, ids, settings.current().userName.ifBlank { "我" },
            db.companions().get(conversation.companionId)?.name?.ifBlank { null } ?: "TA", letters)
        require(parts.isNotEmpty()) { "没有可以收藏的内容" }
        val key = "$conversationId:" + parts.joinToString(",") { it.id.toString() }
        db.favorites().bySource(key)?.let { return it }
        val favorite = FavoriteEntity(companionId = conversation.companionId, conversationId = conversationId, sourceKey = key,
            parts = FavoriteContent.encode(parts), createdAt = clock())
        return favorite.copy(id = db.favorites().insert(favorite))
    }

    /** Saves the chat message that carries letter [letterId]. */
    suspend fun saveLetter(letterId: Long): FavoriteEntity {
        val message = db.letters().linkedMessage(letterId) ?: error("这封信还没寄出，不能收藏")
        return save(message.conversationId, setOf(message.id))
    }

    suspend fun note(id: Long, note: String) = db.favorites().note(id, note.trim())
}
