package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity

/**
 * The one call turn's second step: store the user's words and the speaking order. Timed under
 * [GroupCallStep.STORE].
 */
internal class StoreRound(
    private val trace: GroupCallTrace, private val calls: GroupCalls,
    private val lease: GroupChatRepository.CallLease, private val typed: String?,
) {
    /**
     * Lease and typed are fixed per instance, while words and order vary per call.
     */
    suspend operator fun invoke(words: String, order: List<Long>): List<GroupMessageEntity> =
        trace.measure(GroupCallStep.STORE) {
            CallRoundRecord(calls, lease, words, order, typed)()
        }
}
