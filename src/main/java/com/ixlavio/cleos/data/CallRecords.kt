/*
 * Serializes call records to JSON and back, treating blank or unparseable text as no record. It
 * also closes incoming calls left without an end time and turns records and durations into display
 * text.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.json.Json

object CallRecords {
    /**
     * Ignoring unknown keys lets stored JSON that has extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(record: CallRecord): String = json.encodeToString<CallRecord>(record)

    fun decode(raw: String?): CallRecord? {
        if (raw.isNullOrBlank()) return null
        return runCatching { json.decodeFromString<CallRecord>(raw) }.getOrNull()
    }

    /** Closes an incoming call that never ended, marking it missed or answered. */
    fun restored(record: CallRecord, at: Long): CallRecord =
        if (!record.incoming || record.endedAt != null) record
        else record.copy(
            endedAt = maxOf(at, record.answeredAt ?: at),
            outcome = if (record.answeredAt == null) "missed" else "answered",
        )

    /**
     * Branch order matters: ringing and connecting incoming calls are labelled before the
     * open-call check, and recorded talk time wins over the outcome.
     */
    fun label(record: CallRecord): String = when {
        record.incoming && record.outcome == "ringing" -> "TA 来电中"
        record.incoming && record.outcome == "connecting" -> "正在接通 TA 来电"
        record.endedAt == null -> "通话中"
        record.talkedMs != null -> (if (record.incoming) "TA 来电 " else "语音通话 ") + clock(record.talkedMs!!)
        record.incoming -> when (record.outcome) {
            "declined" -> "已拒绝 TA 来电"
            "failed" -> "TA 来电 · 未接通"
            "busy" -> "TA 来电 · 忙线"
            "cancelled" -> "TA 来电已取消"
            else -> "TA 来电 · 未接听"
        }
        else -> "已取消"
    }

    fun clock(ms: Long): String {
        // Negative durations clamp to zero; 3,725,000 ms gives 1:02:05 and 65,000 ms gives 01:05.
        val total = maxOf(ms / 1000L, 0L)
        return if (total >= 3600) String.format("%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
        else String.format("%02d:%02d", total / 60, total % 60)
    }

    fun spoken(ms: Long): String {
        // Rounds to the nearest minute, so 3,570,000 ms becomes 60 and reads as one hour; the
        // under-a-minute check uses raw ms.
        val minutes = ((ms + 30_000L) / 60_000L).toInt()
        return when {
            ms < 60_000L -> "不到一分钟"
            minutes < 60 -> "${minutes}分钟"
            minutes % 60 == 0 -> "${minutes / 60}小时"
            else -> "${minutes / 60}小时${minutes % 60}分钟"
        }
    }
}
