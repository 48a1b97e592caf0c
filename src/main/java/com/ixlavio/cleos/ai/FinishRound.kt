package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity

/**
 * Finalizes a completed round with its slots. The caller ([StoreFinish]) times it under `STORE`.
 */
internal class FinishRound(
    private val calls: GroupCalls, private val lease: GroupChatRepository.CallLease,
    private val slots: List<GroupMessageEntity>,
) {
    suspend operator fun invoke() {
        // Passes the lease and slots unchanged to finishCallRound.
        calls.groups.finishCallRound(lease, slots)
    }
}
