package com.ixlavio.cleos.ai

import androidx.room.withTransaction
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.LetterEntity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The letters the user sends and the companion answers: each sent letter gets the companion's
 * reply, written at once and delivered at the letter's reply time ([Later] tells the user then).
 */
class Letters(
    private val db: AppDatabase,
    private val secrets: SecretStore,
    private val client: ChatClient,
    private val later: Later,
    private val scope: CoroutineScope,
    private val clock: () -> Long = LettersClock,
    private val zone: () -> ZoneId = LettersZone,
) {
    private val writing = Mutex()

    /** Writes the replies still owed, in the background. */
    fun tick() {
        scope.launch { runCatching { answer() } }
    }

    /** Writes a reply to each letter the user sent that has none yet; returns the new replies' ids. */
    suspend fun answer(): List<Long> = writing.withLock {
        db.letters().unanswered().mapNotNull { letter ->
            val ta = db.companions().get(letter.companionId) ?: return@mapNotNull null
            val key = secrets.key(ta.apiBaseUrl)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val day = Instant.ofEpochMilli(clock()).atZone(zone()).format(DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA))
            val system = "你是${ta.name.ifBlank { "TA" }}。" + ta.persona.trim() +
                "\n今天是$day。对方给你写了一封信，用你自己的口吻写一封回信，只写信的正文。"
            val text = StringBuilder()
            client.stream(ApiEndpoint(ta.apiBaseUrl, key, ta.apiModel), listOf(ApiMessage("system", system), ApiMessage("user", letter.content)))
                .collect(LettersWriteCollector(text))
            val body = text.toString().trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val due = maxOf(letter.replyDueAt ?: clock(), clock())
            val id = db.letters().insert(LetterEntity(companionId = ta.id, author = "ai", content = body, createdAt = clock(),
                deliverAt = due, replyTo = letter.id))
            later.again("letter", id, ((due - clock()) / 60_000).toInt())
            id
        }
    }

    /** Deletes letter [id]; the chat rows that showed it become a note, replies to it stay. */
    suspend fun delete(id: Long) = db.withTransaction {
        db.letters().unlink(id)
        db.letters().detachReplies(id)
        db.letters().delete(id)
    }
}
