package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.data.db.IncomingCallEntity

/** Finish [row] as [status] (returns without writing if its status already
 *  changed) and reflect the outcome on its call record. */
internal suspend fun IncomingCalls.finishRecord(row: IncomingCallEntity, status: String) {
    // Compare-and-set on the row's status: only the winning caller updates
    // the record below.
    if (dao.transition(row.id, expected = row.status, status = status) != 1) return
    // The status change stands even with no record, no stored message or undecodable content;
    // those cases only skip the record update.
    val recordId = row.recordId ?: return
    val entity = db.messages().get(recordId) ?: return
    val record = CallRecords.decode(entity.content) ?: return
    db.messages().setContent(
        recordId,
        CallRecords.encode(
            record.copy(
                endedAt = clock(),
                outcome = status,
            ),
        ),
    )
}
