package com.ixlavio.cleos.ai

import androidx.room.withTransaction
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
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
 * Every [AppSettings.letterEveryDays][com.ixlavio.cleos.data.AppSettings.letterEveryDays] days
 * each companion also writes a letter of its own ([own], run by [LaterWorker]).
 */
class Letters(
    private val db: AppDatabase,
    private val secrets: SecretStore,
    private val client: ChatClient,
    private val later: Later,
    private val scope: CoroutineScope,
    private val settings: SettingsRepository,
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
            write(ta, "对方给你写了一封信，用你自己的口吻写一封回信，只写信的正文。", letter.content,
                maxOf(letter.replyDueAt ?: clock(), clock()), letter.id)
        }
    }

    /**
     * Each companion whose last letter try ([CompanionEntity.lastLetterTry], else its creation) is
     * the set number of days ago writes the user a letter now; returns the minutes until the next
     * is due, or null while the setting is 0 (off).
     */
    suspend fun own(): Int? = writing.withLock {
        val every = settings.current().letterEveryDays.takeIf { it > 0 }?.let { it * 86_400_000L } ?: return null
        var next = clock() + every
        db.companions().all().forEach { ta ->
            val due = (ta.lastLetterTry ?: ta.createdAt) + every
            if (due > clock()) next = minOf(next, due) else {
                db.companions().update(ta.copy(lastLetterTry = clock()))
                runCatching { write(ta, "你有些日子没给对方写信了，用你自己的口吻主动给对方写一封信，只写信的正文。", "（给我写封信吧）", clock(), null) }
            }
        }
        ((next - clock() + 59_999) / 60_000).toInt()
    }

    /** [ta]'s letter on [task], [content] being what it answers; delivered at [due], when [Later] tells the user. */
    private suspend fun write(ta: CompanionEntity, task: String, content: String, due: Long, replyTo: Long?): Long? {
        val key = secrets.key(ta.apiBaseUrl)?.takeIf { it.isNotBlank() } ?: return null
        val day = Instant.ofEpochMilli(clock()).atZone(zone()).format(DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA))
        val system = "你是${ta.name.ifBlank { "TA" }}。" + ta.persona.trim() + "\n今天是$day。$task"
        val text = StringBuilder()
        client.stream(ApiEndpoint(ta.apiBaseUrl, key, ta.apiModel), listOf(ApiMessage("system", system), ApiMessage("user", content)))
            .collect(LettersWriteCollector(text))
        val body = text.toString().trim().takeIf { it.isNotEmpty() } ?: return null
        val id = db.letters().insert(LetterEntity(companionId = ta.id, author = "ai", content = body, createdAt = clock(),
            deliverAt = due, replyTo = replyTo))
        later.again("letter", id, ((due - clock()) / 60_000).toInt())
        return id
    }

    /** Deletes letter [id]; the chat rows that showed it become a note, replies to it stay. */
    suspend fun delete(id: Long) = db.withTransaction {
        db.letters().unlink(id)
        db.letters().detachReplies(id)
        db.letters().delete(id)
    }
}
