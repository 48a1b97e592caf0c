/*
 * Runs background translations of private and group chat messages and saves each result only if,
 * when the translation returns, the message, its companion context, the API key revision, the
 * pause state and the task token are all unchanged. request records a Task in the observable
 * states map and a lazily started Job in jobs, both guarded by lock. Each job translates through a
 * two-permit semaphore. pause bumps epoch, cancels and joins every job, then empties both maps.
 * resume only clears the paused flag, and requests made while paused are dropped. observe reads
 * saved translations straight from the database.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ApiEndpoint
import com.ixlavio.cleos.ai.MessageTranslator
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageTranslationEntity
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * privateBusy defaults to never busy, so without it private messages are gated only by the
 * database lookups in source.
 */
class MessageTranslations(
    private val db: AppDatabase,
    private val keyFor: suspend (String) -> String?,
    private val keyRevision: suspend (String) -> String,
    private val translator: MessageTranslator,
    private val scope: CoroutineScope,
    private val privateBusy: (Long) -> Boolean = { false }
) {
    // A snapshot taken before translating and again before saving, so the two can be compared.
    private data class Source(
        val key: TranslationKey,
        val stamp: String,
        val text: String,
        val ta: CompanionEntity
    )

    // busy stays true while the job runs, and a failure replaces it with busy false plus an error.
    // token identifies which request owns the entry, so an older job finishing late cannot change
    // a newer one's entry.
    data class Task(
        val token: String,
        val language: String,
        val sourceStamp: String,
        val busy: Boolean = true,
        val error: String = ""
    )

    // Incremented by every pause. A job remembers the value it started with and refuses to save if
    // it differs, even after resume.
    private var epoch = 0L
    private var paused = false
    private val lock = Any()
    // Holds at most one job per key. A job removes its own entry only while that entry is still
    // the same Job instance.
    private val jobs = mutableMapOf<TranslationKey, Job>()
    private val tasks = MutableStateFlow<Map<TranslationKey, Task>>(emptyMap())
    val states: StateFlow<Map<TranslationKey, Task>> = tasks.asStateFlow()

    // 同时最多两路翻译。
    private val slots = Semaphore(2)

    fun observe(key: TranslationKey): Flow<List<MessageTranslationEntity>> =
        if (key.group) db.translations().observeGroup(key.id)
        else db.translations().observePrivate(key.id)

    // Returns null when the id is not positive, when the message, conversation or companion is
    // missing, when the text or stamp is unavailable, or when the private conversation is busy.
    // Group messages use the speaker as companion, and private messages use the conversation's
    // companion.
    private suspend fun source(key: TranslationKey): Source? {
        if (key.id <= 0L) return null
        val text: String
        val stamp: String
        val taId: Long
        if (key.group) {
            val message = db.groups().message(key.id) ?: return null
            text = MessageTranslationRules.source(message) ?: return null
            stamp = MessageTranslationRules.stamp(message) ?: return null
            taId = message.speakerId ?: return null
        } else {
            val message = db.messages().get(key.id) ?: return null
            // 私聊忙碌只延迟启动；完成保存前再次查询后台闸门，避免刚剥掉
            // 消息又在本协程持有可空 Source 时写入结果。
            if (privateBusy(message.conversationId)) return null
            text = MessageTranslationRules.source(message) ?: return null
            stamp = MessageTranslationRules.stamp(message) ?: return null
            val conversation = db.conversations().get(message.conversationId) ?: return null
            taId = conversation.companionId
        }
        val ta = db.companions().get(taId) ?: return null
        return Source(key, stamp, text, ta)
    }

    // Does nothing for unsupported languages or while paused.
    fun request(key: TranslationKey, expectedStamp: String, language: String) {
        if (language !in MessageTranslationRules.languages) return
        val generation: Long
        val token: String
        synchronized(lock) {
            if (paused) return
            // A job already running for the same stamp and language is kept. A different stamp or
            // language cancels it and starts afresh.
            if (key in jobs) {
                val running = tasks.value[key]
                if (running?.sourceStamp == expectedStamp && running.language == language) return
                // The old job's handlers run later and need lock. By then jobs[key] and the task
                // token belong to the new request, so its cleanup leaves them alone.
                jobs[key]?.cancel()
            }
            generation = epoch
            token = UUID.randomUUID().toString()
            tasks.update {
                it + (key to Task(
                    token,
                    language,
                    expectedStamp
                ))
            }
            // The job starts lazily and is stored in jobs under lock before start, so its cleanup
            // identity checks always see the stored job.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    slots.withPermit {
                        val original = source(key)
                            ?: error("消息已不可用，未保存旧结果")
                        // Compares against the caller's stamp, so a translation is never attached
                        // to text the caller did not see.
                        if (original.stamp != expectedStamp) error("消息已变化，未保存旧结果")
                        val ta = original.ta
                        val revision = keyRevision(ta.apiBaseUrl)
                        val apiKey = keyFor(ta.apiBaseUrl)
                            ?: error("请在忆星院配置翻译模型 API Key")
                        val translated = translator.translate(
                            endpoint = ApiEndpoint(ta.apiBaseUrl, apiKey, ta.apiModel),
                            text = original.text,
                            language = language,
                        )
                        // 持久化之前再检查一次取消，并确认资料、消息、密钥与任务都未变化。
                        coroutineContext.ensureActive()
                        // This and the following checks run after the slow network call, when
                        // pause, edits or key changes may have happened.
                        if (!synchronized(lock) { !paused && generation == epoch }) {
                            error("资料已变化，未保存旧结果")
                        }
                        val current = source(key)
                        // Context equality is judged by WorldReading.sameContext on the old and
                        // new companions.
                        if (current == null || current.stamp != original.stamp ||
                            !WorldReading.sameContext(ta, current.ta)
                        ) {
                            error("消息或 TA 已变化，未保存旧结果")
                        }
                        if (keyRevision(ta.apiBaseUrl) != revision) {
                            error("模型密钥已变化，未保存旧结果")
                        }
                        // Fails if pause, a newer request or a cancel has replaced this task since
                        // it began.
                        if (!synchronized(lock) {
                                !paused && generation == epoch && tasks.value[key]?.token == token
                            }) {
                            error("翻译已停止，未保存旧结果")
                        }
                        db.translations().put(
                            MessageTranslationEntity(
                                privateMessageId = key.id.takeUnless { key.group },
                                groupMessageId = key.id.takeIf { key.group },
                                language = language,
                                sourceStamp = original.stamp,
                                text = translated,
                                createdAt = System.currentTimeMillis()
                            )
                        )
                        db.translations().prune()
                    }
                } catch (_: CancellationException) {
                    // A cancelled translation disappears from states instead of showing an error.
                    synchronized(lock) {
                        if (jobs[key] === coroutineContext[Job]) jobs.remove(key)
                        if (tasks.value[key]?.token == token) {
                            tasks.update { it - key }
                        }
                    }
                    // Rethrowing keeps the job completing as cancelled.
                    throw CancellationException()
                } catch (cause: Throwable) {
                    // A failure leaves a non-busy Task carrying the message, or a generic text
                    // when it is blank. It stays until the next request for the key or a pause.
                    synchronized(lock) {
                        if (jobs[key] === coroutineContext[Job]) jobs.remove(key)
                        if (tasks.value[key]?.token == token) {
                            tasks.update {
                                it + (key to Task(
                                    token,
                                    language,
                                    expectedStamp,
                                    false,
                                    cause.message?.takeIf(String::isNotBlank) ?: "翻译失败"
                                ))
                            }
                        }
                    }
                } finally {
                    synchronized(lock) {
                        if (jobs[key] === coroutineContext[Job]) jobs.remove(key)
                        // On success the entry is still busy and is removed here, while an error
                        // entry set above survives.
                        if (tasks.value[key]?.token == token && tasks.value[key]?.busy == true) {
                            tasks.update { it - key }
                        }
                    }
                }
            }
            jobs[key] = job
            job.start()
        }
    }

    fun cancel(key: TranslationKey) {
        // Removal from jobs and tasks is left to the job's own handlers.
        synchronized(lock) { jobs[key]?.cancel() }
    }

    suspend fun pause() {
        // The state change happens under lock, but cancelling and joining happen outside it,
        // because each job's handlers must take lock before they can finish.
        val running = synchronized(lock) {
            paused = true
            epoch++
            jobs.values.toList()
        }
        running.forEach(Job::cancel)
        running.joinAll()
        synchronized(lock) {
            jobs.clear()
            // Also drops error entries that finished jobs left behind.
            tasks.value = emptyMap()
        }
    }

    // Translations cancelled by pause are not restarted, and callers must request them again.
    fun resume() {
        synchronized(lock) { paused = false }
    }
}
