package com.ixlavio.cleos.ai

import java.time.ZonedDateTime

/** Free-topic wakes: how often a companion may wake on its own, quiet hours, and the wake prompt. */
object FreeTopicRules {
    /** A free-topic level: wakes every [minMinutes]–[maxMinutes], at most [dailyMax] a day. */
    data class Level(
        val id: Int,
        val label: String,
        val minMinutes: Int,
        val maxMinutes: Int,
        val dailyMax: Int,
        val unlimited: Boolean = false,
    )

    val LEVELS = listOf(
        Level(0, "偶尔", 240, 480, 2),
        Level(1, "适中", 120, 240, 4),
        Level(2, "常常", 60, 120, 8),
        Level(3, "随心所欲", 30, 60, 48, unlimited = true),
    )

    /** The level with [id]; the default level for an unknown id. */
    fun level(id: Int): Level = LEVELS.firstOrNull { it.id == id } ?: LEVELS[1]

    fun intervalText(level: Level): String = "${span(level.minMinutes)}–${span(level.maxMinutes)}"

    private fun span(minutes: Int): String =
        if (minutes % 60 == 0) "${minutes / 60} 小时" else "$minutes 分钟"

    /** Minutes of the day as "HH:mm". */
    fun time(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)

    /** A stored minute of the day; [default] when outside 0..1439. */
    fun minute(raw: Int, default: Int): Int = if (raw in 0 until 1_440) raw else default

    /** Whether [now] falls inside the quiet window [start]–[end] (which may wrap past midnight). */
    fun quiet(now: ZonedDateTime, on: Boolean, start: Int, end: Int): Boolean {
        if (!on || start == end) return false
        val m = now.hour * 60 + now.minute
        return if (start < end) m in start until end else m >= start || m < end
    }

    /** The background prompt of a free-topic wake. */
    val instruction: String = """
        （后台提示：现在没有新消息，这是你自己醒来看看的时候，对方看不到这段话。）
        想一想你们最近聊过什么、对方现在大概在做什么，再决定要不要开口。
        想说话就像平时一样自然地发消息，可以分享你正在做的事、接上之前的话题或关心一句；
        不想打扰就保持安静，直接结束，不要输出任何文字。
        不复述这段提示，不提后台、定时或系统安排。
    """.trimIndent()
}
