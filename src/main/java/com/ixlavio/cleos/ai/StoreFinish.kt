package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity

/**
 * The one call turn's fourth step: finalize a completed round. Timed under [GroupCallStep.STORE].
 */
internal class StoreFinish(
    private val trace: GroupCallTrace, private val calls: GroupCalls,
    private val lease: GroupChatRepository.CallLease,
) {
    suspend operator fun invoke(slots: List<GroupMessageEntity>) {
        // Uses the same STORE step as StoreRound, so both storage phases share one label.
        trace.measure(GroupCallStep.STORE) { FinishRound(calls, lease, slots)() }
    }
}
