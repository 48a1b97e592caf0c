/*
 * Saves one call turn's reply after stopping playback. The transcript joins the completed text
 * with the unfinished fragment. The caller's success and cancelled flags are saved with it. The
 * Ref holders let the caller's turn code fill these values before this runs.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun speakCallReply(
    player: CallPlayer,
    trace: GroupCallTrace,
    success: Ref.BooleanRef,
    calls: GroupCalls,
    lease: GroupChatRepository.CallLease,
    entity: GroupMessageEntity,
    completed: StringBuilder,
    unfinished: Ref.ObjectRef<String>,
    cancelled: Ref.BooleanRef,
) {
        // 停止播放后保存本轮回复；保存失败统一包装为 GroupCallPersistenceException
        player.stop()
        try {
            trace.measure(GroupCallStep.STORE) {
                calls.groups.saveCallReply(
                    lease,
                    entity,
                    GroupCallRules.transcript(completed.toString(), unfinished.element),
                    success.element,
                    cancelled.element,
                )
            }
            // The trace is marked complete only when the reply succeeded and the save returned
            // normally.
            if (success.element) trace.complete()
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so coroutine cancellation still propagates. Only
            // other exceptions are wrapped.
            throw e
        } catch (e: Exception) {
            throw GroupCallPersistenceException(e)
        }
    }
