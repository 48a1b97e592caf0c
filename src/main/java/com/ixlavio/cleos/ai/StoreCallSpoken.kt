/*
 * Saves the slot's spoken text through the group repository under the call lease, building the
 * transcript from the completed buffer with an empty second argument.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity

internal class StoreCallSpoken(
    private val calls: GroupCalls, private val lease: GroupChatRepository.CallLease,
    private val slot: GroupMessageEntity, private val completed: StringBuilder
) {
    suspend operator fun invoke() {
        calls.groups.callSpoken(
            lease, slot, GroupCallRules.transcript(completed.toString(), "")
        )
    }
}
