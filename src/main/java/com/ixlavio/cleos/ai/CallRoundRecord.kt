package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity

/**
 * Records the user turn and claims its turn slots. The caller ([StoreRound]) times it under `STORE`.
 * Whether the user typed instead of speaking ([typed] non-null) is passed along with the turn.
 */
internal class CallRoundRecord(
    private val calls: GroupCalls, private val lease: GroupChatRepository.CallLease,
    private val words: String, private val order: List<Long>, private val typed: String?,
) {
    /**
     * Only whether typed is present is passed, not its text, so words carries the turn's content.
     */
    suspend operator fun invoke(): List<GroupMessageEntity> =
        calls.groups.callRound(lease, words, order, typed != null)
}
