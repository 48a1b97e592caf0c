package com.ixlavio.cleos.ai

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ixlavio.cleos.Notifier
import com.ixlavio.cleos.data.CallRecord
import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.IncomingCallEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Calls the companion places: the ringing invitation, its prompt, answer or decline, and its expiry. */
class IncomingCalls(
    context: Context,
    internal val db: AppDatabase,
    private val settings: SettingsRepository,
    internal val notifier: Notifier,
    private val calls: Calls,
    private val chat: ChatRepository,
    scope: CoroutineScope,
    internal val clock: () -> Long = System::currentTimeMillis,
) {
    private val context = context.applicationContext
    internal val dao = db.incomingCalls()
    internal val lock = Mutex()
    internal val _pending = MutableStateFlow<IncomingCallOffer?>(null)
    /** The invitation ringing now, shown by the prompt. */
    val pending: StateFlow<IncomingCallOffer?> = _pending.asStateFlow()
    /** What went wrong with the last invitation, shown until dismissed. */
    val problem = MutableStateFlow<String?>(null)
    /** An answer asked for from the notification, taken up by the prompt once the app is in front. */
    val answerRequested = MutableStateFlow<String?>(null)

    init {
        scope.launch { dao.observeOpen().collectLatest { pollRinging(it) } }
    }

    /**
     * Companion [companionId] rings the user in [conversationId] with [reason]; what the tool tells the
     * model. Refused (as [ToolFailure]) when the rules hold the call back.
     */
    suspend fun place(companionId: Long, conversationId: Long, reason: String): String {
        val ta = checkNotNull(db.companions().get(companionId)) { "这位 TA 已不存在" }
        val conversation = checkNotNull(db.conversations().get(conversationId)) { "对话不存在" }
        val said = IncomingCallRules.reason(reason)
        val row = lock.withLock {
            val now = clock()
            val recent = dao.recent(ta.id, now - IncomingCallRules.DAY_MS)
            IncomingCallRules.held(
                enabled = ta.incomingCallsEnabled, free = ta.freeTopicEnabled,
                quiet = IncomingCallRules.quiet(ta, ZonedDateTime.now()),
                audioBusy = audioBusy(), otherPending = dao.open().isNotEmpty(),
                last = recent.firstOrNull()?.createdAt, count = recent.size, now = now,
                intervalMinutes = ta.incomingCallIntervalMinutes, dailyMax = ta.incomingCallDailyMax,
                mode = ta.incomingCallMode,
            )?.let { throw ToolFailure(it, "没有打出来电") }
            val record = db.messages().insert(MessageEntity(
                conversationId = conversationId, role = "call", createdAt = now,
                content = CallRecords.encode(CallRecord(incoming = true, outcome = "ringing")),
            ))
            IncomingCallEntity(
                UUID.randomUUID().toString(), ta.id, ta.createdAt, conversation.id, conversation.createdAt,
                now, now + IncomingCallRules.RING_MS, said, record,
            ).also { dao.insert(it) }
        }
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequestBuilder<IncomingCallExpiryWorker>()
                .setInitialDelay(IncomingCallRules.RING_MS, TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("invitation" to row.id))
                .build(),
        )
        notifier.incoming(IncomingCallOffer(row, ta), settings.current().persistentIncomingAlerts)
        return IncomingCallRules.INVITED
    }

    /** Opened from the notification: with [answer], the prompt answers [id] once the app is in front. */
    fun open(id: String, answer: Boolean) {
        if (answer) answerRequested.value = id
    }

    /** Answers [id]: the invitation connects and the call opens with the companion's opening line. */
    suspend fun accept(id: String) {
        val row = lock.withLock {
            val current = dao.get(id)?.takeIf { it.status == "ringing" }
            check(current != null && valid(current) && !audioBusy()) { "这通来电已经结束" }
            check(dao.transition(id, "ringing", "connecting") == 1) { "这通来电已经结束" }
            current.recordId?.let { record ->
                db.messages().get(record)?.let { message ->
                    CallRecords.decode(message.content)?.let {
                        db.messages().setContent(record, CallRecords.encode(it.copy(outcome = "connecting")))
                    }
                }
            }
            _pending.value = null
            notifier.cancelIncoming()
            current.copy(status = "connecting")
        }
        if (!calls.start(row.conversationId, row)) {
            chat.finishIncoming(row)
            error("现在有其他通话，没能接通")
        }
    }

    /** Ends a ringing [id] as [status] (declined by the user unless told otherwise). */
    suspend fun dismiss(id: String, status: String = "declined") = lock.withLock {
        dao.get(id)?.takeIf { it.status == "ringing" }?.let { finish(it, status) }
    }

    /** Ends [id] as missed once its ringing time is over (the expiry worker). */
    suspend fun expire(id: String) = lock.withLock {
        dao.get(id)?.takeIf { it.status == "ringing" && clock() >= it.expiresAt }?.let { finish(it, "missed") }
    }

    /** Still ringing in time, for a companion and conversation that are still the ones it was placed for. */
    internal suspend fun valid(row: IncomingCallEntity): Boolean {
        val now = clock()
        val ta = db.companions().get(row.companionId)
        val conversation = db.conversations().get(row.conversationId)
        return now >= row.createdAt && now < row.expiresAt && ta != null && ta.createdAt == row.companionCreatedAt &&
            ta.incomingCallsEnabled && conversation != null && conversation.createdAt == row.conversationCreatedAt
    }

    internal fun audioBusy(): Boolean = CallAudioOwnership.slot.busy

    internal suspend fun finish(row: IncomingCallEntity, status: String) {
        finishRecord(row, status)
        if (_pending.value?.invitation?.id == row.id) _pending.value = null
        notifier.cancelIncoming()
    }
}
