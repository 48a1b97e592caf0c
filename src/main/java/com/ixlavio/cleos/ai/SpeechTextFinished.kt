/*
 * Handles a line whose speech has finished by joining it into the completed text, clearing the
 * pending line and storing the reply.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun speechTextFinished(
    completed: StringBuilder,
    unfinished: Ref.ObjectRef<String>,
    trace: GroupCallTrace,
    calls: GroupCalls,
    lease: GroupChatRepository.CallLease,
    slot: GroupMessageEntity,
    text: String,
) {
    CallSpeech.join(completed, text)
    unfinished.element = ""
    // Runs to completion even if the call is cancelled.
    withContext(NonCancellable) {
        // Stores all the text joined so far, not only this line.
        storeSpokenLine(trace, calls, lease, slot, completed)
    }
}
