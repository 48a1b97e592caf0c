package com.ixlavio.cleos.data

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.ConversationEntity
import com.ixlavio.cleos.data.db.LoreEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** What one imported file brought in. */
data class Imported(val chats: Int, val messages: Int, val lore: Int) {
    fun said(): String = if (lore > 0) "导入了 $lore 条设定。" else "导入了 $chats 段聊天，共 $messages 条消息。"
}

/**
 * Imports a picked file for a TA: a Chatbox backup becomes conversations (each once), any other file is read as
 * lore, a world book in JSON (`entries` with keys, content and a name) or a plain text that becomes one entry.
 */
class Imports(context: Context, private val db: AppDatabase) {
    private val resolver = context.contentResolver
    private val cache = context.cacheDir

    suspend fun import(uri: Uri, companionId: Long): Imported = withContext(Dispatchers.IO) {
        val bytes = ByteArrayOutputStream().also { out ->
            val input = resolver.openInputStream(uri) ?: throw ImportException("打不开这个文件")
            input.use { copyToBounded(it, out, MAX_BYTES) {} }
        }.toByteArray()
        val chats = ChatboxArchive.readIfPresent(bytes, cache)
        if (chats != null) chats(chats, companionId) else lore(bytes.decodeToString(), companionId)
    }

    private suspend fun chats(chats: List<ImportedChat>, companionId: Long): Imported {
        var count = 0
        var messages = 0
        db.withTransaction {
            db.companions().get(companionId) ?: throw ImportException("要接收聊天的 TA 已不存在")
            for (chat in chats) {
                if (chat.messages.isEmpty() || db.conversations().hasImport(companionId, chat.sourceKey)) continue
                val id = db.conversations().insert(ConversationEntity(
                    companionId = companionId,
                    title = chat.title,
                    createdAt = chat.messages.first().at,
                    updatedAt = chat.messages.last().at,
                    importSource = chat.sourceKey,
                ))
                db.messages().insertAll(chat.messages.map {
                    MessageEntity(conversationId = id, role = if (it.user) "user" else "assistant", content = it.text, createdAt = it.at)
                })
                count++
                messages += chat.messages.size
            }
        }
        return Imported(count, messages, 0)
    }

    private suspend fun lore(text: String, companionId: Long): Imported {
        if (text.isBlank()) throw ImportException("文件是空的")
        val now = System.currentTimeMillis()
        val root = runCatching { Json.parseToJsonElement(text) }.getOrNull()
        val items = when (root) {
            is JsonObject -> when (val e = root["entries"]) {
                is JsonObject -> e.values.toList()
                is JsonArray -> e.toList()
                else -> throw ImportException("读不出这份世界书的条目")
            }
            is JsonArray -> root.toList()
            else -> null
        }
        val rows = items?.mapIndexedNotNull { i, item ->
            val o = item as? JsonObject ?: return@mapIndexedNotNull null
            val content = o.string("content") ?: return@mapIndexedNotNull null
            val keys = (o["keys"] ?: o["key"]) as? JsonArray
            LoreEntity(
                companionId = companionId,
                title = (o.string("comment") ?: o.string("name") ?: o.string("title")).orEmpty().ifBlank { content.take(20) },
                keys = JsonArray(keys.orEmpty().filterIsInstance<JsonPrimitive>()).toString(),
                content = content,
                enabled = (o["disable"] as? JsonPrimitive)?.booleanOrNull != true,
                position = i,
                createdAt = now,
                updatedAt = now,
            )
        } ?: listOf(LoreEntity(companionId = companionId, title = text.trim().lineSequence().first().take(40), content = text.trim(), createdAt = now, updatedAt = now))
        if (rows.isEmpty()) throw ImportException("这份世界书里没有可用的条目")
        db.lore().insertAll(rows)
        return Imported(0, 0, rows.size)
    }

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    private companion object {
        const val MAX_BYTES = 64L shl 20
    }
}
