package com.ixlavio.cleos.ui.records

import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.ixlavio.cleos.ui.todo.TodoCalendarModel
import java.time.LocalDate
import java.time.YearMonth

/**
 * today only seeds month and focus; no day starts selected.
 */
class RecordCalendarState(today: LocalDate) {
    // `day` is the current filter. MIN_VALUE means no day is selected.
    var dayEpoch by androidx.compose.runtime.mutableLongStateOf(Long.MIN_VALUE)
    /**
     * The month is stored as the epoch day of its first day.
     */
    var monthEpoch by androidx.compose.runtime.mutableLongStateOf(today.withDayOfMonth(1).toEpochDay())
    var focusEpoch by androidx.compose.runtime.mutableLongStateOf(today.toEpochDay())
    // Week strip (default) vs full month grid.
    var collapsed by androidx.compose.runtime.mutableStateOf(true)
    // Explicit no-date-range marker (separate from nav focus/date-picker month).
    var undated by androidx.compose.runtime.mutableStateOf(false)
    // In-progress todo title.
    var todoDraft by androidx.compose.runtime.mutableStateOf("")

    val day: LocalDate? get() = if (dayEpoch == Long.MIN_VALUE) null else LocalDate.ofEpochDay(dayEpoch)
    // Long.MIN_VALUE + 1 stands for the undated filter.
    var filterEpoch: Long
        get() = if (undated) TodoCalendarModel.UNDATED else dayEpoch
        set(value) {
            // The undated marker leaves dayEpoch as it was; Long.MIN_VALUE clears the day but
            // keeps month and focus.
            undated = value == TodoCalendarModel.UNDATED
            if (!undated) {
                dayEpoch = value
                day?.let {
                    monthEpoch = it.withDayOfMonth(1).toEpochDay()
                    focusEpoch = value
                }
            }
        }

    // Selects the day and moves focus and month to it.
    fun pick(date: LocalDate) {
        dayEpoch = date.toEpochDay()
        focusEpoch = dayEpoch
        monthEpoch = date.withDayOfMonth(1).toEpochDay()
        // Picking always clears the undated filter.
        undated = false
    }

    // Step by week (strip) or month (grid). Nothing selected: steps the focused period.
    fun step(direction: Int) {
        if (collapsed) {
            // Stepping the strip always selects a day, even when nothing was selected before.
            pick((day ?: LocalDate.ofEpochDay(focusEpoch)).plusWeeks(direction.toLong()))
        } else {
            val month = YearMonth.from(LocalDate.ofEpochDay(monthEpoch)).plusMonths(direction.toLong())
            monthEpoch = month.atDay(1).toEpochDay()
            // The day clamps to the month's length, so stepping from Jan 31 lands on Feb 28 or 29.
            // With no day selected, focus moves to the 1st.
            day?.let { pick(month.atDay(it.dayOfMonth.coerceAtMost(month.lengthOfMonth()))) }
                ?: run { focusEpoch = monthEpoch }
        }
    }

    // One calendar week, Sunday-first.
    fun week(): List<LocalDate> {
        val anchor = day ?: LocalDate.ofEpochDay(focusEpoch)
        // ISO numbers Monday 1 to Sunday 7; mod 7 maps Sunday to 0, so a Wednesday (3) steps back
        // 3 days.
        val sunday = anchor.minusDays((anchor.dayOfWeek.value % 7).toLong())
        return (0 until 7).map { sunday.plusDays(it.toLong()) }
    }

    companion object {
        // Saved as a list; a missing todo draft restores as empty.
        val Saver: Saver<RecordCalendarState, Any> = listSaver(
            save = { listOf(it.dayEpoch, it.monthEpoch, it.focusEpoch, it.collapsed, it.undated, it.todoDraft) },
            restore = {
                val fallbackDate = LocalDate.ofEpochDay(it[2] as Long)
                RecordCalendarState(fallbackDate).also { s ->
                    s.dayEpoch = it[0] as Long
                    s.monthEpoch = it[1] as Long
                    s.focusEpoch = it[2] as Long
                    s.collapsed = it[3] as Boolean
                    s.undated = it[4] as Boolean
                    s.todoDraft = it.getOrNull(5) as? String ?: ""
                }
            },
        )
    }
}
