package com.ixlavio.cleos.ai

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** When the reply to a letter sent at [now] arrives, by the chosen [ReplyWhen]. */
object LetterTiming {
    private val STAMP = DateTimeFormatter.ofPattern("M月d日 EEEE HH:mm", Locale.CHINA)

    fun dueAt(reply: ReplyWhen, now: Long): Long = now + when (reply) {
        ReplyWhen.Soon -> 10L * 60_000
        ReplyWhen.Day -> 24L * 3_600_000
        ReplyWhen.Days -> 3L * 24 * 3_600_000
        ReplyWhen.Week -> 7L * 24 * 3_600_000
    }

    fun describe(reply: ReplyWhen, now: Long, zone: ZoneId): String =
        if (reply == ReplyWhen.Soon) "回信大约十分钟后就到。"
        else "回信会在 " + Instant.ofEpochMilli(dueAt(reply, now)).atZone(zone).format(STAMP) + " 前后到，到了会通知你。"
}
