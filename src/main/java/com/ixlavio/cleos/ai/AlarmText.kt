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
        }
    }
}
