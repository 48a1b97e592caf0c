/*
 * Manages a companion's instant letters: it creates or reuses a single draft, edits its title,
 * body and envelope, sends it as the user, and sends letters written by the AI. Every public
 * method takes the shared mutex and then runs inside a Room transaction, so changes made through
 * one instance happen one at a time and each either commits fully or not at all. A user send
 * updates the letter and adds an empty conversation message that points to it. An AI send also
 * records a dispatch keyed by its origin, so repeating the same origin returns the earlier letter
 * instead of sending a second one.
 */
package com.ixlavio.cleos.data

import androidx.room.withTransaction
import com.ixlavio.cleos.ai.IncomingCallRules
import com.ixlavio.cleos.ai.InstantLetterRules
import com.ixlavio.cleos.ai.WakeOutput
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.LetterDispatchEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Drafts, edits and sends instant letters, one change at a time. */
class InstantLetters(
    private val db: AppDatabase,
    private val settings: SettingsRepository? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Held around each method's whole transaction, so two calls on this instance never interleave;
    // it does not coordinate with other instances that share the database.
    private val editing = Mutex()

    // Result of a user send; fresh is false when the letter had already been sent and the existing
    // linked message is returned instead.
    data class Sent(
        val letter: LetterEntity,
        val message: MessageEntity,
        val fresh: Boolean,
    )

    // Result of an AI send; fresh is false when the origin was already dispatched, and letterId is
    // then the earlier letter.
    data class AiSent(
        val letterId: Long,
        val fresh: Boolean,
    )

    // At most one instant draft is created per owner: an existing draft is returned as is, even if
    // its replyTo differs from the one passed. The companion check runs first, so a missing
    // companion throws even when a draft exists.
    suspend fun draft(owner: Long, replyTo: Long? = null): LetterEntity = editing.withLock {
        db.withTransaction {
            db.companions().get(owner) ?: throw IllegalStateException("这位 TA 已经不在了")
            db.letters().instantDraft(owner)?.let { return@withTransaction it }
            if (replyTo != null) {
                val original = db.letters().get(replyTo)
                // A reply target must exist, belong to the same owner and already be sent, not be
                // a draft.
                if (original == null || original.companionId != owner || original.draft) {
                    throw IllegalStateException("原信已不存在")
                }
            }
            val now = clock()
            // Without a settings repository, fall back to default settings.
            val envelope = EnvelopeThemes.default(settings?.current() ?: AppSettings())
            val draft = LetterEntity(
                companionId = owner,
                author = "me",
                content = "",
                createdAt = now,
                replyTo = replyTo,
                sourceType = "instant",
                envelope = InstantLetterData.encode(envelope),
            )
            // insert returns the new row id, which is copied into the returned entity because the
            // in-memory draft still has no id.
            draft.copy(id = db.letters().insert(draft))
        }
    }

    suspend fun save(
        id: Long,
        owner: Long,
        title: String,
        body: String,
    ): LetterEntity = editing.withLock {
        db.withTransaction {
            val current = db.letters().get(id) ?: throw IllegalStateException("草稿已不存在")
            if (current.companionId != owner || current.sourceType != "instant") {
                throw IllegalStateException("草稿不属于这位 TA")
            }
            if (!current.draft) throw IllegalStateException("信已经寄出，不能再修改")
            if (title.length > InstantLetterData.MAX_TITLE ||
                body.length > InstantLetterData.MAX_BODY
            ) {
                throw IllegalArgumentException("信件太长，请先保留草稿并分封寄出")
            }
            val now = clock()
            // createdAt is reset on every save, so an unsent draft's timestamp follows its latest
            // edit.
            val updated = current.copy(
                title = title,
                content = body,
                createdAt = now,
            )
            db.letters().update(updated)
            updated
        }
    }

    suspend fun chooseEnvelope(
        id: Long,
        owner: Long,
        themeId: String,
    ): LetterEntity = editing.withLock {
        db.withTransaction {
            val current = db.letters().get(id) ?: throw IllegalStateException("草稿已不存在")
            if (
                current.companionId != owner ||
                current.sourceType != "instant" ||
                !current.draft
            ) {
                throw IllegalStateException("已寄出的信件样式不能修改")
            }
            // Only themes installed under the current settings can be chosen; an unknown id throws
            // and leaves the stored envelope unchanged.
            val theme = EnvelopeThemes.installed(settings?.current() ?: AppSettings())
                .firstOrNull { it.id == themeId }
                ?: throw IllegalStateException("信封主题已不存在")
            val updated = current.copy(envelope = InstantLetterData.encode(theme))
            db.letters().update(updated)
            updated
        }
    }

    suspend fun sendAi(
        owner: Long,
        ownerCreatedAt: Long,
        conversationId: Long,
        origin: String,
        requestMessageId: Long?,
        title: String,
        body: String,
        themeId: String?,
        wake: Boolean,
        beforeDelivery: suspend (Long, Long) -> Unit = { _, _ -> },
    ): AiSent = editing.withLock {
        db.withTransaction {
            // The createdAt match rejects a companion whose id now belongs to a different record
            // than the caller saw.
            val currentOwner = db.companions().get(owner)
                ?.takeIf { it.createdAt == ownerCreatedAt }
                ?: throw IllegalStateException("这位 TA 已变化，没有寄出。")
            val conversation = db.conversations().get(conversationId)
            if (conversation == null || conversation.companionId != owner) {
                throw IllegalStateException("聊天已变化，没有寄出。")
            }
            // The origin is the idempotency key and must be 1 to 200 characters and start with the
            // owner id and a colon, e.g. owner 7 gives "7:...".
            check(origin.length in 1..200 && origin.startsWith("$owner:")) { "信件来源无效。" }
            // This lookup comes before the request, quiet-hour and hold checks, so a repeat of an
            // already sent origin succeeds with fresh false even if those checks would now fail.
            db.letterDispatches().get(origin)?.let { prior ->
                check(prior.companionId == owner) { "信件来源不匹配。" }
                return@withTransaction AiSent(prior.letterId, fresh = false)
            }
            // The request only counts when it belongs to this conversation and this is not a wake letter.
            val requested = requestMessageId?.let { targetId ->
                val target = db.messages().get(targetId)
                    ?.takeIf { it.conversationId == conversationId }
                InstantLetterRules.requested(target)
                    ?.takeIf { !wake }
            }
            // A supplied request id must survive the filtering above, so passing one together with
            // wake true always fails here.
            check(requestMessageId == null || requested == requestMessageId) {
                "没有确认到用户的写信请求。"
            }
            val receipts = db.letterDispatches().forOwner(owner)
            val now = clock()
            // Proactive letters need free topics enabled and no quiet hours right now.
            if (wake) {
                // Quiet hours are judged in the device's default time zone.
                val localTime = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
                check(
                    currentOwner.freeTopicEnabled &&
                        !IncomingCallRules.quiet(currentOwner, localTime),
                ) {
                    "主动联系未开启或正在免打扰，没有寄出。"
                }
            }
            // held returns a reason or null; a reason is thrown as IllegalStateException through
            // error, which aborts the transaction.
            InstantLetterRules.held(
                currentOwner.instantLetterMode,
                requested,
                receipts,
                now,
            )?.let(::error)
            require(
                title.length <= InstantLetterData.MAX_TITLE &&
                    body.isNotBlank() &&
                    body.length <= InstantLetterData.MAX_BODY,
            ) { "信件正文为空或过长，没有寄出。" }
            check(!InstantLetterRules.protocolPayload(body)) {
                "正文包含未解析的信件结构，没有寄出。"
            }
            // Besides the length and blank checks, the body must still yield text after
            // wake-output parsing.
            check(WakeOutput.inspect(body).text != null) { "没有可寄出的正文。" }
            val envelope = EnvelopeThemes.forAi(settings?.current() ?: AppSettings(), themeId)
            val letter = LetterEntity(
                companionId = owner,
                author = "ai",
                title = title.trim(),
                content = body.trim(),
                createdAt = now,
                deliverAt = now,
                sourceType = "instant",
                envelope = InstantLetterData.encode(envelope),
            )
            val letterId = db.letters().insert(letter)
            // Runs inside the transaction after the letter row exists; an exception here rolls
            // back the letter and everything before it.
            beforeDelivery(letterId, now)
            val message = MessageEntity(
                conversationId = conversationId,
                role = "assistant",
                content = "",
                createdAt = now,
                proactive = wake,
                letterId = letterId,
            )
            db.messages().insert(message)
            // The dispatch row stores the origin, so a later call with the same origin returns
            // early at the lookup above.
            db.letterDispatches().insert(
                LetterDispatchEntity(
                    origin = origin,
                    companionId = owner,
                    letterId = letterId,
                    createdAt = now,
                    requestMessageId = requested,
                ),
            )
            db.conversations().touch(conversationId, now)
            AiSent(letterId, fresh = true)
        }
    }

    suspend fun send(
        id: Long,
        owner: Long,
        ownerCreatedAt: Long,
        conversationId: Long,
    ): Sent = editing.withLock {
        db.withTransaction {
            val companion = db.companions().get(owner)
            if (companion == null || companion.createdAt != ownerCreatedAt) {
                throw IllegalStateException("这位 TA 已经变了，请重新打开写信")
            }
            val conversation = db.conversations().get(conversationId)
            if (conversation == null || conversation.companionId != owner) {
                throw IllegalStateException("聊天已不存在，草稿仍保留")
            }
            val letter = db.letters().get(id) ?: throw IllegalStateException("草稿已不存在")
            if (letter.companionId != owner || letter.sourceType != "instant") {
                throw IllegalStateException("信件对象不匹配")
            }
            // A letter that is no longer a draft is not resent; the caller gets the original
            // message with fresh false.
            if (!letter.draft) {
                // Already sent: hand back the conversation message linked to this letter.
                val message = db.letters().linkedMessage(id)
                    ?: throw IllegalStateException("这封信已经寄出，请到信箱查看")
                return@withTransaction Sent(letter, message, fresh = false)
            }
            if (letter.content.isBlank()) throw IllegalArgumentException("写点内容再寄出吧")
            // The stored envelope must still decode to a theme; otherwise the draft is left
            // unsent.
            if (InstantLetterData.theme(letter.envelope) == null) {
                throw IllegalStateException("信封样式不可用，草稿仍保留")
            }
            // The reply target is checked again because it may have been deleted since the draft
            // was made; only its owner is checked here, not its draft state.
            letter.replyTo?.let { target ->
                db.letters().get(target)
                    ?.takeIf { reply -> reply.companionId == owner }
                    ?: throw IllegalStateException("原信已被删除，草稿仍保留")
            }
            val now = clock()
            // Only the title is trimmed; the body is stored exactly as saved.
            val sent = letter.copy(
                createdAt = now,
                deliverAt = now,
                title = letter.title.trim(),
            )
            db.letters().update(sent)
            // The message content stays empty; the letter is reached through letterId.
            val message = MessageEntity(
                conversationId = conversationId,
                role = "user",
                content = "",
                createdAt = now,
                letterId = id,
            )
            val messageId = db.messages().insert(message)
            db.conversations().touch(conversationId, now)
            // The returned message carries the id assigned by insert.
            Sent(sent, message.copy(id = messageId), fresh = true)
        }
    }
}
