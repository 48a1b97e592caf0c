package com.ixlavio.cleos.ui.todo

import com.ixlavio.cleos.ai.CalEvent
import com.ixlavio.cleos.data.db.TodoEntity
import com.ixlavio.cleos.ui.common.Dates
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

/**
 * The day-agenda model: which events and TODOs land on a given day, in what order, and how a time
 * is shown.
 *
 * An agenda item is an **event** on that calendar day (all-day events sort before timed ones, then
 * by start) followed by any **TODOs** due that day (already-done last, then by creation).
 */
object TodoAgenda {

    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    /** True when [event] occupies [day] in [zone] — an overlap test against the day's `[day 00:00, +1d)`
     * window. An all-day event's day is read in UTC; every other event is read in [zone]. */
    fun eventOn(event: CalEvent, day: LocalDate, zone: ZoneId): Boolean {
        // All-day events are read in UTC. In any other zone their day bounds would shift off local
        // midnight, and the event would overlap a neighbouring day as well.
        val effective = if (event.allDay) ZoneOffset.UTC else zone
        val dayStart = day.atStartOfDay(effective).toInstant().toEpochMilli()
        val dayEnd = day.plusDays(1).atStartOfDay(effective).toInstant().toEpochMilli()
        // An event whose end is not after its begin counts as 1 ms long. Without this, a point
        // event at exactly 00:00 would fail the `evEnd > dayStart` test and drop off its own day.
        val evEnd = if (event.end > event.begin) event.end else event.begin + 1
        // The overlap test is half-open, so an event ending exactly at 00:00 does not appear on
        // the following day.
        return event.begin < dayEnd && evEnd > dayStart
    }

    /** The agenda for [day]: events first (all-day, then timed, earliest start first), then the TODOs
     * due that day (open first, oldest first), each a typed row. */
    fun items(day: LocalDate, zone: ZoneId, tasks: List<TodoEntity>, events: List<CalEvent>): List<AgendaItem> {
        val eventRows = events
            .filter { eventOn(it, day, zone) }
            .sortedWith(compareBy<CalEvent> { !it.allDay }.thenBy { it.begin })
            .map { AgendaItem.Event(it) }
        val todoRows = tasks
            .filter { it.dueDay == day.toEpochDay() }
            .sortedWith(compareBy<TodoEntity> { it.done }.thenBy { it.createdAt })
            .map { AgendaItem.Task(it) }
        return eventRows + todoRows
    }

    /** A compact time label for [event] as seen on [day] in [zone]: `00:00` for a single moment, a
     * `00:00–18:00` range for a span, or `全天` for all-day. A span that starts or ends on another day
     * shows that end's day so the reader follows it across midnight. */
    fun time(event: CalEvent, day: LocalDate, zone: ZoneId): String {
        if (event.allDay) return "全天"
        val start = Instant.ofEpochMilli(event.begin).atZone(zone)
        val end = Instant.ofEpochMilli(event.end).atZone(zone)
        // An end at or before the start is shown as a single time, not a range.
        return if (event.end > event.begin) "${timePart(day, start)}–${timePart(day, end)}" else timePart(day, start)
    }

    /** A wall-time on [day] shows as just `HH:mm`; a time on another day is prefixed with that day's
     * month and day so a cross-midnight end reads unambiguously. */
    private fun timePart(day: LocalDate, time: ZonedDateTime): String {
        return if (time.toLocalDate() == day) {
            time.format(clock)
        } else {
            "${Dates.monthDay(time.toLocalDate())} ${time.format(clock)}"
        }
    }

    /** The seven days, Sunday→Saturday, of the week containing [day]. */
    fun week(day: LocalDate): List<LocalDate> {
        // `dayOfWeek.value` runs Monday=1 to Sunday=7, and `% 7` makes Sunday 0. For example, a
        // Wednesday (3) steps back 3 days to its Sunday.
        val sunday = day.minusDays((day.dayOfWeek.value % 7).toLong())
        return (0 until 7).map { sunday.plusDays(it.toLong()) }
    }
}
