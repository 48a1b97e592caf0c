package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.WakeActivityEntity

/** The log of proactive actions (wake_activities): a row per action, its model requests and its outcome. */
class WakeActivities(private val db: AppDatabase, private val clock: () -> Long = System::currentTimeMillis) {
    suspend fun begin(companionId: Long, conversationId: Long?, source: String): Long =
        db.wakeActivities().insert(WakeActivityEntity(companionId = companionId, conversationId = conversationId, source = source, startedAt = clock()))

    suspend fun request(id: Long?) {
        if (id != null) db.wakeActivities().request(id)
    }

    suspend fun finish(id: Long?, status: String, detail: String) {
        if (id != null) db.wakeActivities().finish(id, status, detail, 0, clock())
    }
}
