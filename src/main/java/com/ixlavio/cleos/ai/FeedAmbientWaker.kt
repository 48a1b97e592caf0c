package com.ixlavio.cleos.ai

import com.ixlavio.cleos.Notifier
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * When something happens in the feed, gives the companions selected by [FeedAmbientRules.selectTargetTas] a
 * randomly delayed chance to react to it.
 *
 * Targets are staggered so their reactions land apart, then fire through [ChatRepository.wake] with the "free"
 * pulse kind. The event summary is passed to the model through [FeedAmbientRules.instruction].
 */
class FeedAmbientWaker(
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val chat: ChatRepository,
    private val secrets: SecretStore,
    private val notifier: Notifier,
    private val scope: CoroutineScope,
    /** True while the given conversation is open on screen. */
    private val showing: (Long) -> Boolean,
    /** True while this companion is busy in a group chat. */
    private val groupBusy: (Long) -> Boolean = { false },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val now: () -> ZonedDateTime = { ZonedDateTime.now() },
    private val roll: () -> Double = { Random.nextDouble() },
) {
    // companionId -> its pending delayed-react job.
    internal val pending = ConcurrentHashMap<Long, Job>()

    // companionId -> wall-clock time of its last wake.
    private val lastWakeAt = ConcurrentHashMap<Long, Long>()

    // Quiet window start in minutes of the day, 23:00 when unset.
    private fun start(ta: CompanionEntity): Int = FreeTopicRules.minute(ta.freeTopicQuietStart, 1380)

    // Quiet window end in minutes of the day, 08:00 when unset.
    private fun end(ta: CompanionEntity): Int = FreeTopicRules.minute(ta.freeTopicQuietEnd, 480)

    /** A feed event happened: the selected companions each get a delayed chance to notice and react. */
    fun onUserFeedEvent(kind: String, targetAuthorId: Long?, summary: String) {
        scope.launch {
            val tas = db.companions().all()
            // The companion currently selected by the user, or null if it can't be read.
            val currentTaId = runCatching { settings.currentCompanion.first() }.getOrNull()
            FeedAmbientRules.selectTargetTas(kind, targetAuthorId, tas, currentTaId).forEachIndexed { i, ta ->
                // Skip companions woken within the last 15 minutes.
                if (clock() - (lastWakeAt[ta.id] ?: 0L) < FeedAmbientRules.COOLDOWN_MS) return@forEachIndexed
                // Each later target waits an extra 90 s, so the third target (i = 2) waits 180 s
                // plus its random delay.
                schedule(ta.id, FeedAmbientRules.delayMs(roll()) + i * FeedAmbientRules.STAGGER_MS, summary)
            }
        }
    }

    /** Let this one companion react after [delayMs]. Replaces any reaction already queued for it. */
    private fun schedule(taId: Long, delayMs: Long, summary: String) {
        // The coroutine body needs its own Job so it can remove exactly that entry from pending
        // when it finishes.
        lateinit var job: Job
        job = scope.launch {
            delay(delayMs)
            trigger(taId, summary)
            // Only clear our own slot - a later schedule for the same companion may already have replaced it.
            pending.remove(taId, job)
        }
        // put returns any reaction already queued for this companion, and cancelling it keeps at
        // most one pending per companion.
        pending.put(taId, job)?.cancel()
    }

    internal suspend fun trigger(taId: Long, summary: String) {
        val ta = db.companions().get(taId) ?: return
        if (!ta.freeTopicEnabled && !ta.proactive) return
        val key = secrets.key(ta.apiBaseUrl); if (key.isNullOrBlank()) return // no API key -> bail
        val n = now()
        if (FreeTopicRules.quiet(n, ta.freeTopicQuietOn, start(ta), end(ta))) return
        val convoIds = db.conversations().idsFor(taId).toSet()
        if (groupBusy(taId)) return
        // A busy or typing state in any of the companion's conversations blocks the wake, not just
        // in the latest one.
        if (convoIds.any { chat.busy(it) || chat.isTyping(it) }) return
        val convo = db.conversations().latestFor(taId) ?: return
        val convoId = convo.id
        // Repeats the 15-minute check, because another trigger may have woken this companion while
        // this one was delayed.
        val t = clock(); if (t - (lastWakeAt[taId] ?: 0L) < FeedAmbientRules.COOLDOWN_MS) return
        // Stamped before the wake call, so an overlapping trigger for the same companion sees it
        // and returns.
        lastWakeAt[taId] = t
        val r = chat.wake(
            convoId, FeedAmbientRules.instruction(summary), tool = false, pulseKind = "free",
            // Re-check eligibility right before the turn is written, since state may have changed meanwhile.
            onDone = {
                val fresh = db.companions().get(taId)
                fresh != null && (fresh.freeTopicEnabled || fresh.proactive) &&
                        !FreeTopicRules.quiet(now(), fresh.freeTopicQuietOn, start(fresh), end(fresh)) &&
                        !groupBusy(taId) &&
                        convoIds.none { c -> chat.isTyping(c) || (c != convoId && chat.busy(c)) }
            },
        )
        // Notify only when something was sent and the user isn't already looking at that conversation.
        if (r !is ChatRepository.WakeResult.Sent || showing(convoId)) return
        // The companion may have been deleted during the wake, and the notification still uses the
        // entity read at the start.
        if (db.companions().get(taId) != null) notifier.messages(ta, convoId, r.messages)
    }

    /** The user is in a chat: drop the pending reaction of that conversation's companion. */
    fun interrupt(conversationId: Long) {
        scope.launch {
            val c = db.conversations().get(conversationId) ?: return@launch
            val taId = c.companionId
            // Removes whatever job is queued, without matching a specific one as the job's own
            // cleanup does.
            pending.remove(taId)?.cancel()
        }
    }

    /** Cancel every pending reaction and wait for them to finish. */
    suspend fun stopAll() {
        // Snapshot before clearing, so the jobs can still be cancelled and joined after the map is
        // emptied.
        val queued = pending.values.toList()
        pending.clear()
        // Cancel all first, then join each; join failures are swallowed.
        queued.forEach { it.cancel() }
        queued.forEach { job -> runCatching { job.join() } }
    }

}
