/*
 * Moves a still-connecting incoming call to failed, then stamps its call record message with an
 * end time and a failed outcome.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.data.db.IncomingCallEntity

/** Marks a still-connecting incoming call as failed and updates its call record message. */
internal suspend fun ChatRepository.finishIncoming(invitation: IncomingCallEntity) {
    val row = db.incomingCalls().get(invitation.id) ?: return
    if (row.status != "connecting" || row.recordId != invitation.recordId) return
    // Any count other than 1 means another update already moved the row out of connecting, so the
    // record is left untouched.
    if (db.incomingCalls().transition(row.id, "connecting", "failed") != 1) return
    val recordId = row.recordId ?: return
    val message = db.messages().get(recordId)
        ?.takeIf { it.conversationId == row.conversationId && it.role == "call" }
        ?: return
    val record = CallRecords.decode(message.content) ?: return
    db.messages().setContent(recordId, CallRecords.encode(record.copy(
        endedAt = System.currentTimeMillis(),
        outcome = "failed",
    )))
}
