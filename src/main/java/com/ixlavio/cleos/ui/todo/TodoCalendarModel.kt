package com.ixlavio.cleos.ui.todo

import com.ixlavio.cleos.data.db.TodoEntity
import java.time.LocalDate
import java.time.YearMonth
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

/**
 * Pure calendar-grid and day-filter model, so the month layout and the tasks a day shows are plain
 * functions. Mirrors [TodoAgenda]'s shape: the screen renders, this object owns the rules.
 */
object TodoCalendarModel {

    /** Pseudo-filter ids for the date-list rail — negatives to stay disjoint from any epoch-day. */
    const val ALL = Long.MIN_VALUE
    /**
     * Both ids sit far below the epoch-day of any `LocalDate`, so they cannot collide with a real
     * day.
     */
    const val UNDATED = Long.MIN_VALUE + 1

    /**
     * The week-rows of a month grid for [month]: Sunday-first (matching [TodoAgenda.week]),
     * `null` for leading/trailing cells that fall outside the month. The row count is just enough
     * to hold the month's days.
     */
    fun weeks(month: YearMonth): List<List<LocalDate?>> {
        val leading = month.atDay(1).dayOfWeek.value % 7  // Sun = 0 … Sat = 6
        val len = month.lengthOfMonth()
        // The cell count rounds up to whole weeks. A 31-day month starting on a Saturday gives
        // (6+31+6)/7 = 6 rows. A 28-day month starting on a Sunday gives 4 rows.
        val cellCount = ((leading + len + 6) / 7) * 7
        val cells = (0 until cellCount).map { i ->
            val dayOfMonth = i - leading + 1
            if (dayOfMonth in 1..len) month.atDay(dayOfMonth) else null
        }
        return cells.chunked(7)
    }

    /**
     * Does [todo] show under [filter]? [ALL] → everything; [UNDATED] → only dateless TODOs; a real
     * epoch-day → only TODOs due that day.
     */
    fun matches(todo: TodoEntity, filter: Long): Boolean = when (filter) {
        // The two sentinel ids are matched before the epoch-day comparison, so a sentinel is never
        // treated as a due day.
        ALL -> true
        UNDATED -> todo.dueDay == null
        else -> todo.dueDay == filter
    }

    /**
     * Group `todos` by due epoch-day: the days that carry at least one TODO, each mapped to its
     * tasks in the agenda's order (open first, then oldest first, id tiebreak for a stable render).
     */
    fun byDay(todos: List<TodoEntity>): Map<Long, List<TodoEntity>> =
        todos.filter { it.dueDay != null }
            .groupBy { it.dueDay!! }
            .mapValues { (_, items) ->
                items.sortedWith(compareBy(TodoEntity::done).thenBy(TodoEntity::createdAt).thenBy(TodoEntity::id))
            }

    /**
     * The epoch-day a newly-added TODO should default to for the current rail [filter]: the day
     * itself when a concrete date is selected, otherwise `null` (未排期) for [ALL] / [UNDATED].
     */
    fun addDay(filter: Long): Long? = when (filter) {
        ALL, UNDATED -> null
        else -> filter
    }
}
