package com.ixlavio.cleos.ai

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ixlavio.cleos.Notifier
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.LaterEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * What happens later, run by [LaterWorker]: a letter arriving, the good-night and good-morning
 * greetings, the companions' own letters, and the notes the companion wrote for later (`note_for_later`) coming due. Each job
 * returns the minutes until it should run again, or null.
 */
class Later(
    private val context: Context,
    private val db: AppDatabase,
    private val secrets: SecretStore,
    private val client: ChatClient,
    private val notifier: Notifier,
    private val now: () -> Long = LaterNowMillis,
    private val zone: () -> ZoneId = LaterZone,
) : LaterBook {
    private val wants = MutableStateFlow(false)

    /** True once something is scheduled that ends in a notification. */
    val wantsNotifications: StateFlow<Boolean> = wants.asStateFlow()

    /** Runs job [kind] for [id] in [minutes]; it follows the job of that name still running. */
    fun again(kind: String, id: Long, minutes: Int) = schedule(kind, id, minutes, ExistingWorkPolicy.APPEND_OR_REPLACE)

    /** Schedules the daily greetings unless they already are, and plans the companions' own letters ([Letters.own]) anew. */
    fun start() {
        schedule("night", 0, until(NIGHT), ExistingWorkPolicy.KEEP)
        schedule("morning", 0, until(MORNING), ExistingWorkPolicy.KEEP)
        schedule("letters", 0, 0, ExistingWorkPolicy.REPLACE)
    }

    private fun schedule(kind: String, id: Long, minutes: Int, policy: ExistingWorkPolicy) {
        wants.value = true
        val work = OneTimeWorkRequestBuilder<LaterWorker>()
            .setInitialDelay(minutes.coerceAtLeast(0).toLong(), TimeUnit.MINUTES)
            .setInputData(workDataOf(KIND to kind, ID to id))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("later:$kind:$id", policy, work)
    }

    /** Letter [id] from the companion is due: tells the user, or waits until it is. */
    suspend fun letterArrived(id: Long): Int? {
        val letter = db.letters().get(id)?.takeIf { it.author == "ai" && it.readAt == null } ?: return null
        val due = letter.deliverAt ?: return null
        if (due > now()) return minutes(due - now())
        notifier.letter(db.companions().get(letter.companionId) ?: return null, letter)
        return null
    }

    /** Each companion that may speak first says good night or good morning in its latest chat. */
    suspend fun greet(greeting: Greeting): Int {
        val ask = if (greeting == Greeting.Night) "夜深了，给对方发一句简短的晚安。" else "早上了，给对方发一句简短的早安。"
        db.companions().all().filter { it.proactive && it.freeTopicEnabled }.forEach { ta ->
            db.conversations().latestFor(ta.id)?.let { runCatching { say(ta, it.id, ask) } }
        }
        return until(if (greeting == Greeting.Night) NIGHT else MORNING)
    }

    /** Note [id] the companion wrote for later is due: it brings it up in its chat. */
    suspend fun wake(id: Long): Int? {
        val note = db.later().get(id) ?: return null
        if (note.dueAt > now()) return minutes(note.dueAt - now())
        if (note.expiresAt <= now()) return null.also { db.later().delete(id) }
        val ta = db.companions().get(note.companionId) ?: return null.also { db.later().delete(id) }
        val conversationId = note.conversationId ?: db.conversations().latestFor(ta.id)?.id ?: return null.also { db.later().delete(id) }
        secrets.key(ta.apiBaseUrl)?.takeIf { it.isNotBlank() } ?: return RETRY_MINUTES
        try {
            say(ta, conversationId, "你之前记下要稍后提起：${note.what}" + (if (note.why.isBlank()) "" else "（${note.why}）") + "。现在到时候了，自然地跟对方说。")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return RETRY_MINUTES
        }
        db.later().delete(id)
        return null
    }

    override suspend fun note(companionId: Long, conversationId: Long, what: String, why: String, minutes: Int): String? {
        if (what.isBlank() || minutes !in 1..10080) throw ToolFailure("需要要做的事和 1–10080 分钟。", "参数无效")
        val due = now() + minutes * 60_000L
        val id = db.later().insert(LaterEntity(companionId = companionId, conversationId = conversationId, what = what.trim(),
            why = why.trim(), createdAt = now(), dueAt = due, expiresAt = due + 86_400_000L))
        again("wake", id, minutes)
        return "记下了，${minutes} 分钟后提起。"
    }

    /** The companion's one message on [ask], stored as said on its own and notified. */
    private suspend fun say(ta: CompanionEntity, conversationId: Long, ask: String) {
        val key = secrets.key(ta.apiBaseUrl)?.takeIf { it.isNotBlank() } ?: return
        val text = StringBuilder()
        val system = "你是${ta.name.ifBlank { "TA" }}，在用手机和对方聊天。" + ta.persona.trim() + "\n只写要发出的那句话。"
        client.stream(ApiEndpoint(ta.apiBaseUrl, key, ta.apiModel), listOf(ApiMessage("system", system), ApiMessage("user", ask)))
            .collect(LettersWriteCollector(text))
        val line = WakeOutput.message(text.toString(), proactive = true)?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val message = MessageEntity(conversationId = conversationId, role = "assistant", content = line, createdAt = now(), proactive = true)
        db.messages().insert(message)
        db.conversations().touch(conversationId, message.createdAt)
        notifier.messages(ta, conversationId, listOf(message))
    }

    private fun minutes(ms: Long): Int = ((ms + 59_999) / 60_000).toInt()

    /** Minutes from now to the next [time] of day. */
    private fun until(time: LocalTime): Int {
        val at = ZonedDateTime.now(zone()).let { n -> n.with(time).let { if (it.isAfter(n)) it else it.plusDays(1) } }
        return minutes(at.toInstant().toEpochMilli() - now())
    }

    companion object {
        /** The worker's inputs. */
        const val KIND = "kind"
        const val ID = "id"
        private val NIGHT = LocalTime.of(22, 30)
        private val MORNING = LocalTime.of(8, 0)
        /** A due note that could not be said is tried again after this many minutes, until it expires. */
        private const val RETRY_MINUTES = 15
    }
}
