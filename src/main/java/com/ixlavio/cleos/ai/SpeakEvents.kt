/*
 * Returns the chat event flow for a slot's reply by delegating to calls.groups.callReply.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlinx.coroutines.flow.Flow

internal suspend fun speakEvents(
    calls: GroupCalls,
    lease: GroupChatRepository.CallLease,
    slot: GroupMessageEntity,
): Flow<ChatEvent> =
    calls.groups.callReply(lease, slot)
