/*
 * Runs a group reply round and then, unless that round targeted one speaker, a single follow-up
 * round for a reply queued during it. The respond flag is true only in the first round of an
 * untargeted run.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object GroupInterjectionRound {
    suspend fun run(
        initial: List<GroupMessageEntity>,
        only: Long?,
        begin: suspend (Long) -> Boolean,
        respond: suspend (GroupMessageEntity, Boolean) -> Unit,
        current: suspend () -> List<GroupMessageEntity>
    ) {
        GroupReplyEngine.round(initial, only, begin) { respond(it, only == null) }
        // A cancelled first round stops here instead of reading a snapshot and starting another.
        currentCoroutineContext().ensureActive()
        if (only != null) return
        val snapshot = current()
        val added = snapshot.filter { message -> initial.none { it.id == message.id } }
        // At most one new pending reply from a speaker not yet in a two-message round may follow.
        val valid = added.size <= 1 && (
            added.isEmpty() || (
                initial.size == 2 && added.all {
                    it.status == "pending" && it.groupId == initial.first().groupId && it.turnId == initial.first().turnId && it.role == "assistant" && it.speakerId != null && initial.none { seen -> seen.speakerId == it.speakerId }
                }
            )
        )
        // Anything else, such as two new messages, throws IllegalStateException and skips the
        // follow-up.
        check(valid) { "接话队列不完整，没有继续请求" }
        GroupReplyEngine.round(added, null, begin) { respond(it, false) }
    }
}
