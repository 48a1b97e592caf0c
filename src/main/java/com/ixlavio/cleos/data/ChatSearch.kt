/*
 * Supports message search: pattern builds a LIKE pattern that matches the query anywhere, snippet
 * cuts a fixed-width excerpt around the first case-insensitive match and marks each match, and
 * days maps timestamps to local dates.
 */
package com.ixlavio.cleos.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.ranges.IntRange

object ChatSearch {
    const val LIMIT = 200

    /**
     * Literal LIKE pattern: backslash, `%` and `_` are escaped with a backslash.
     */
    fun pattern(query: String): String {
        // Backslash is escaped first so the backslashes added for % and _ are not doubled.
        val literal = query.trim()
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
        return "%$literal%"
    }

    data class Snippet(val text: String, val hits: List<IntRange>)

    fun snippet(text: String, query: String, width: Int = 60, before: Int = 14): Snippet {
        val flat = text.replace(Regex("\\s+"), " ").trim()
        val q = query.trim()
        val first = if (q.isEmpty()) -1 else flat.indexOf(q, ignoreCase = true)
        var start = if (first < 0) 0 else maxOf(first - before, 0)
        val end = minOf(start + width, flat.length)
        /**
         * Near the end, the window slides back to keep full width: length 100 with a match at 90
         * gives start 76, end 100, then start 40.
         */
        if (end - start < width) start = maxOf(end - width, 0)
        val body = buildString {
            if (start > 0) append('…')
            append(flat.substring(start, end))
            if (end < flat.length) append('…')
        }
        val hits = buildList {
            if (q.isEmpty()) return@buildList
            // Searching body rather than flat keeps ranges aligned with a leading ellipsis;
            // matches do not overlap.
            var at = body.indexOf(q, ignoreCase = true)
            while (at >= 0) {
                add(at until at + q.length)
                at = body.indexOf(q, at + q.length, ignoreCase = true)
            }
        }
        return Snippet(body, hits)
    }

    /** Distinct local dates of the given epoch-millisecond times in the zone. */
    fun days(times: List<Long>, zone: ZoneId): Set<LocalDate> =
        times.mapTo(hashSetOf()) { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
}
