/*
 * Defines a Room row for the wakes table. It holds one outcome per companion at a time, indexed on
 * companionId and on companionId with outcome, which matches the filter WakeDao uses to count sent
 * rows.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// 自主唤醒的执行记录。每次唤醒都留一条——不论有没有发出消息。
//
// sentSince 按这张表里 outcome 为 sent 的行计数。
@Entity(
    tableName = "wakes",
    indices = [Index("companionId"), Index("companionId", "outcome")],
)
/**
 * An id of 0 is replaced by a generated key on insert.
 */
data class WakeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val companionId: Long,
    val at: Long,
    /** 取值见 SENT、HELD、EXPIRED、FAILED、SKIPPED。 */
    val outcome: String,
    /** 结果的文字说明。 */
    val detail: String = "",
) {
    /**
     * WakeDao's queries use the literal 'sent', so SENT must stay equal to it.
     */
    companion object {
        const val SENT = "sent"
        const val HELD = "held"
        const val EXPIRED = "expired"
        const val FAILED = "failed"
        const val SKIPPED = "skipped"
    }
}
