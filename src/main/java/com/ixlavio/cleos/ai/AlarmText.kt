package com.ixlavio.cleos.ai

/** Reads the `set_alarm` tool's words: a clock time and the days it repeats on. */
object AlarmText {
    /** "7:30", "07:30" or "7：30" → "07:30"; anything else throws. */
    fun time(raw: String): String {
        val match = requireNotNull(Regex("""\s*(\d{1,2})\s*[:：]\s*(\d{2})\s*""").matchEntire(raw)) { "时间要写成 HH:MM" }
        val (h, m) = match.destructured.let { (h, m) -> h.toInt() to m.toInt() }
        require(h in 0..23 && m in 0..59) { "时间要写成 HH:MM" }
        return "%02d:%02d".format(h, m)
    }

    /** Weekdays 1 (Monday) … 7 (Sunday), sorted; blank means once (empty list). */
    fun days(raw: String?): List<Int> {
        val text = raw?.trim().orEmpty()
        return when {
            text.isEmpty() -> emptyList()
            text.contains("每天") -> (1..7).toList()
            text.contains("工作日") -> (1..5).toList()
            text.contains("周末") -> listOf(6, 7)
            else -> text.mapNotNull { "一二三四五六日".indexOf(it).takeIf { i -> i >= 0 }?.plus(1) ?: if (it == '天') 7 else null }
                .distinct().sorted()
        }
    }
}
