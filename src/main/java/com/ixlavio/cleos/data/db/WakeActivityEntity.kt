package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// 主动行为的“内部活动日志”。
//
// 每次主动行为都记一条，即使最终没有发送消息；status 与 detail 记录结果和原因。
@Entity(
    tableName = "wake_activities",
    indices = [Index("companionId"), Index("companionId", "startedAt")],
)
/**
 * With the defaults, a new row describes an activity that has just begun: id 0 lets Room generate
 * a key, status is RUNNING, finishedAt is null and every counter is zero.
 */
data class WakeActivityEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val companionId: Long,
    // 所属会话，可为空。
    val conversationId: Long? = null,
    /** 来源，取值见 FREE、FEED 等常量。 */
    val source: String,
    val startedAt: Long,
    val finishedAt: Long? = null,
    /** running / sent / quiet / held / cancelled / interrupted / failed / acted / expired。 */
    val status: String = RUNNING,
    /** 执行过程中的短状态标签。 */
    val phase: String = "检查当前状态",
    val requests: Int = 0,
    val toolCalls: Int = 0,
    /** 用到的工具名摘要。 */
    val toolSummary: String = "",
    val sent: Int = 0,
    val detail: String = "",
) {
    companion object {
        /**
         * These are the values written to status. RUNNING is the only one the entity sets by
         * itself, as the default.
         */
        const val RUNNING = "running"
        const val SENT = "sent"
        const val QUIET = "quiet"
        const val HELD = "held"
        const val CANCELLED = "cancelled"
        const val INTERRUPTED = "interrupted"
        const val FAILED = "failed"
        const val ACTED = "acted"
        const val EXPIRED = "expired"

        /**
         * These values share the plain String source column with FREE and FEED, and Room does not
         * limit that column to them.
         */
        const val FREE = "free"
        const val FEED = "feed"
        const val MORNING = "morning"
        const val NIGHT = "night"
        const val FOLLOW_UP = "follow_up"
        const val NOTE = "note"
    }
}
