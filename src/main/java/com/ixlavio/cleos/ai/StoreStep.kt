/*
 * Stores the spoken text inside the STORE timing step and wraps any failure other than
 * cancellation in GroupCallPersistenceException.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlin.coroutines.cancellation.CancellationException

internal class StoreStep(
    private val trace: GroupCallTrace, private val calls: GroupCalls,
    private val lease: GroupChatRepository.CallLease, private val slot: GroupMessageEntity,
    private val completed: StringBuilder
) {
    suspend operator fun invoke() {
        try { trace.measure(GroupCallStep.STORE) {
            StoreCallSpoken(calls, lease, slot, completed)()
        } } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw GroupCallPersistenceException(e)
        }
    }
}
