package com.ixlavio.cleos.ui.common

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Chinese date labels, in the device's time zone. */
object Dates {
    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    fun today(): LocalDate = LocalDate.now(ZoneId.systemDefault())

    fun dateOf(epochMillis: Long): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate()

    /** 2026年5月3日 */
    fun full(date: LocalDate): String = "${date.year}年${date.monthValue}月${date.dayOfMonth}日"

    /** 星期日 */
    fun weekday(date: LocalDate): String = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.CHINA)

    /** 2026年5月 */
    fun yearMonth(date: LocalDate): String = "${date.year}年${date.monthValue}月"

    /** 5月3日 */
    fun monthDay(date: LocalDate): String = "${date.monthValue}月${date.dayOfMonth}日"

    /** A due date counted from today: 今天, 明天, 后天, 3 天后, 已过 2 天. */
    fun due(date: LocalDate): String = when (val days = ChronoUnit.DAYS.between(today(), date)) {
        0L -> "今天"
        1L -> "明天"
        2L -> "后天"
        else -> if (days > 0) "$days 天后" else "已过 ${-days} 天"
    }

    /** A message time: 14:05 today, 昨天 14:05, 5月3日 this year, 2025年5月3日 before. */
    fun chatStamp(epochMillis: Long): String {
        val at = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault())
        val day = at.toLocalDate()
        val today = today()
        return when {
            day == today -> at.format(clock)
            day == today.minusDays(1) -> "昨天 ${at.format(clock)}"
            day.year == today.year -> monthDay(day)
            else -> full(day)
        }
    }
}
