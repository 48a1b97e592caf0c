package com.ixlavio.cleos.ai

import java.util.Calendar

/** Reads the set_alarm arguments: a 24-hour HH:MM time and a weekly repeat (每天、工作日、周末、「一三五」). */
object AlarmText {
    /** "7:30" gives "07:30"; anything that is no clock time throws. */
    fun time(value: String): String {
        val parts = value.trim().replace('：', ':').split(':')
        require(parts.size == 2) { "时间要写成 HH:MM" }
        val hour = parts[0].trim().toInt()
        val minute = parts[1].trim().toInt()
        require(hour in 0..23 && minute in 0..59) { "时间要写成 HH:MM" }
        return "%02d:%02d".format(hour, minute)
    }

    /** The Calendar weekdays to repeat on, in week order; empty for a one-time alarm. */
    fun days(value: String?): List<Int> {
        val text = value?.trim().orEmpty()
        val week = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
        return when {
            text.isEmpty() -> emptyList()
            "每天" in text -> week
            "工作日" in text -> week.take(5)
            "周末" in text -> week.drop(5)
            else -> text.mapNotNull { "一二三四五六日".indexOf(it).takeIf { i -> i >= 0 }?.let(week::get) ?: if (it == '天') week[6] else null }
                .distinct().sortedBy(week::indexOf)
/** Reads the `set_alarm` tool's words: a clock time and the days it repeats on. */
    /** "7:30", "07:30" or "7：30" → "07:30"; anything else throws. */
    fun time(raw: String): String {
        val match = requireNotNull(Regex("""\s*(\d{1,2})\s*[:：]\s*(\d{2})\s*""").matchEntire(raw)) { "时间要写成 HH:MM" }
        val (h, m) = match.destructured.let { (h, m) -> h.toInt() to m.toInt() }
        require(h in 0..23 && m in 0..59) { "时间要写成 HH:MM" }
        return "%02d:%02d".format(h, m)

    /** Weekdays 1 (Monday) … 7 (Sunday), sorted; blank means once (empty list). */
    fun days(raw: String?): List<Int> {
        val text = raw?.trim().orEmpty()
            text.contains("每天") -> (1..7).toList()
            text.contains("工作日") -> (1..5).toList()
            text.contains("周末") -> listOf(6, 7)
            else -> text.mapNotNull { "一二三四五六日".indexOf(it).takeIf { i -> i >= 0 }?.plus(1) ?: if (it == '天') 7 else null }
                .distinct().sorted()
        }
    }
}
