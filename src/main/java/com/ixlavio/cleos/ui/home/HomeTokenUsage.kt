/*
 * Turns stored message usage rows into a dashboard summary for one time range. summarize decodes
 * each row's usage packet and stamps it with a local date in the given zone. It drops rows outside
 * the range window, then sums the totals and the optional cached and thinking counts. The same
 * filtered list feeds buildPulseBeats, which bins tokens by timestamp into BEAT_COUNT strip
 * amplitudes, and buildDetailRows, which groups rows into labelled periods summed by
 * aggregateDetailRow. The object keeps no mutable state, and formatFull and formatHero render
 * counts with US grouping.
 */
package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.data.MessageUsages
import com.ixlavio.cleos.data.db.MessageUsageRow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Pure aggregation over persisted message usage rows for the home dashboard.
 */
object HomeTokenUsage {
    /** Buckets across each ECG strip. */
    const val BEAT_COUNT = 6

    /**
     * @param rows stored rows whose usage packets are decoded with [MessageUsages]
     * @param range display window (DAY = today, WEEK = trailing 7 days, …)
     * @param today reference date for the rolling window
     * @param zoneId defaults to system zone
     */
    fun summarize(
        rows: List<MessageUsageRow>,
        range: TokenRange,
        today: LocalDate,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): TokenPeriodSummary {
        // Decode each row's usage packet; rows that fail to decode are skipped.
        val decoded = rows.mapNotNull { row ->
            val pkt = MessageUsages.decode(row.usage) ?: return@mapNotNull null
            // createdAt is read as epoch milliseconds and converted in zoneId, so a row's date and
            // hour follow that zone; the same row can fall on different days for different zones.
            val zdt = Instant.ofEpochMilli(row.createdAt).atZone(zoneId)
            DecodedUsageRow(
                zdt = zdt,
                date = zdt.toLocalDate(),
                total = pkt.total,
                prompt = pkt.prompt,
                completion = pkt.completion,
                cached = pkt.cached,
                thinking = pkt.reasoning,
            )
        }.filter { d ->
            when (range) {
                TokenRange.DAY -> d.date == today
                // WEEK keeps the seven dates from today minus 6 through today inclusive, e.g.
                // today 10th keeps the 4th to the 10th; rows dated after today are dropped.
                TokenRange.WEEK -> !d.date.isBefore(today.minusDays(6)) && !d.date.isAfter(today)
                // MONTH keeps thirty dates inclusive, today minus 29 through today.
                TokenRange.MONTH -> !d.date.isBefore(today.minusDays(29)) && !d.date.isAfter(today)
                // ALL keeps every decoded row, including any dated after today.
                TokenRange.ALL -> true
            }
        }

        var total = 0L
        var prompt = 0L
        var completion = 0L
        var cachedSum = 0L
        // The flag separates "no row reported cached", which yields null, from "rows reported
        // zero", which yields 0.
        var cachedAny = false
        var thinkSum = 0L
        var thinkAny = false
        decoded.forEach { d ->
            total += d.total
            prompt += d.prompt
            completion += d.completion
            d.cached?.let {
                cachedAny = true
                cachedSum += it
            }
            d.thinking?.let {
                thinkAny = true
                thinkSum += it
            }
        }

        val cached = if (cachedAny) cachedSum else null
        // Unlike cached, thinking is also null when the reported values sum to zero.
        val thinking = if (thinkAny && thinkSum > 0) thinkSum else null
        // The rate is cached divided by prompt, clamped to 0..1, e.g. 300 cached of 1200 prompt
        // gives 0.25. Zero prompt gives 0 rather than dividing by zero, and the rate is null when
        // no row had cached data.
        val cachePct = cached?.let { c ->
            if (prompt > 0L) (c.toFloat() / prompt.toFloat()).coerceIn(0f, 1f) else 0f
        }

        val pulse = buildPulseBeats(decoded, range, today, zoneId)
        val detail = buildDetailRows(decoded, range, today)

        return TokenPeriodSummary(
            range = range,
            total = total,
            prompt = prompt,
            completion = completion,
            cached = cached,
            thinking = thinking,
            cacheRate = cachePct,
            pulseBeats = pulse,
            detailRows = detail,
        )
    }

    /** Full token count with US grouping separators, never negative. */
    fun formatFull(tokens: Long): String = "%,d".format(Locale.US, tokens.coerceAtLeast(0))

    /**
     * Hero display — single unified FULL count.
     * No abbreviations — full precision always.
     */
    fun formatHero(tokens: Long): TokenMetricParts =
        TokenMetricParts(
            value = formatFull(tokens),
            unit = "tokens",
        )

    /** @return a deterministic idle waveform when [decoded] is empty */
    private fun buildPulseBeats(
        decoded: List<DecodedUsageRow>,
        range: TokenRange,
        today: LocalDate,
        zoneId: ZoneId,
    ): List<TokenPulseBeat> {
        // Beats span x 0.1..0.9 in steps of 0.8/5 = 0.16 (0.1, 0.26, … 0.9); the coerce keeps a
        // BEAT_COUNT of 1 from dividing by zero.
        val cellWidth = 0.8f / (BEAT_COUNT - 1).coerceAtLeast(1)
        if (decoded.isEmpty()) {
            // Deterministic idle pattern when there is no usage to show yet.
            return List(BEAT_COUNT) { i ->
                val x = 0.1f + i * cellWidth
                // Idle amplitudes come from a fixed formula in 0.18..0.27, so every call returns
                // the same strip; e.g. i=0 gives 7/9*0.09+0.18 = 0.25.
                val pulse = 0.18f + ((i * 29 + 7) % 10) / 9.0f * 0.09f
                TokenPulseBeat(xFraction = x, amplitude = pulse)
            }
        }

        // Time window the strip represents — tokens bin in by timestamp, not insertion order.
        var windowEndMs = today.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
        // The window starts at local midnight of the range's first day and ends at the midnight
        // that begins tomorrow, matching the date filter in summarize.
        val windowStartMs = when (range) {
            TokenRange.DAY -> today.atStartOfDay(zoneId).toInstant().toEpochMilli()
            TokenRange.WEEK -> today.minusDays(6).atStartOfDay(zoneId).toInstant().toEpochMilli()
            TokenRange.MONTH -> today.minusDays(29).atStartOfDay(zoneId).toInstant().toEpochMilli()
            TokenRange.ALL -> {
                // ALL spans from the earliest row to the later of its latest row and the end of today.
                val earliest = decoded.minOf { it.zdt.toInstant().toEpochMilli() }
                val latest = decoded.maxOf { it.zdt.toInstant().toEpochMilli() }
                // Rows later than today push the ALL window's end outward so they are not all
                // clamped into the last bin.
                windowEndMs = max(latest, windowEndMs)
                earliest
            }
        }
        val span = (windowEndMs - windowStartMs).toDouble()
        val bins = LongArray(BEAT_COUNT)
        decoded.forEach { d ->
            val ts = d.zdt.toInstant().toEpochMilli()
            // A non-positive span places every row at 0.5, which lands in bin 3.
            val frac = if (span <= 0.0) 0.5f
            else ((ts - windowStartMs) / span).toFloat().coerceIn(0f, 1f)
            // A row exactly at the window end gives frac 1.0 and index 6, so the index is clamped
            // to the last bin.
            val idx = (frac * BEAT_COUNT).toInt().coerceIn(0, BEAT_COUNT - 1)
            bins[idx] += d.total
        }
        // The peak is at least 1, so the division below stays defined even when every bin sums to
        // zero.
        val peak = bins.maxOrNull()?.coerceAtLeast(1L) ?: 1L
        return List(BEAT_COUNT) { i ->
            val x = 0.1f + i * cellWidth
            val raw = bins[i]
            val amp = if (raw > 0L) {
                // The square root lifts small bins: a bin at a quarter of the peak gives sqrt 0.5,
                // so 0.5*0.7+0.3 = 0.65, and the peak bin gives 1.0.
                val norm = (raw.toFloat() / peak.toFloat()).coerceIn(0f, 1f)
                (sqrt(norm) * 0.7f + 0.3f).coerceIn(0.3f, 1.0f)
            } else {
                // Empty buckets sit on a faint deterministic band.
                val pulse = 0.3f + ((i * 37 + 13) % 10) / 10.0f * 0.14f
                // Empty buckets get 0.3..0.426, e.g. i=0 gives 3/10*0.14+0.3 = 0.342, kept below
                // the 0.44 ceiling.
                pulse.coerceIn(0.28f, 0.44f)
            }
            TokenPulseBeat(xFraction = x, amplitude = amp)
        }
    }

    private fun buildDetailRows(
        decoded: List<DecodedUsageRow>,
        range: TokenRange,
        today: LocalDate,
    ): List<TokenDetailRow> {
        // With no rows, every range yields an empty detail list.
        if (decoded.isEmpty()) return emptyList()
        return when (range) {
            // DAY → 2-hour local blocks, newest block first.
            TokenRange.DAY -> {
                // Hours round down to an even start, e.g. 13 → 12 labelled "12:00–14:00". Only
                // blocks that hold rows produce output, and the block starting at 22 is labelled
                // "22:00–24:00".
                val buckets = decoded.groupBy { d ->
                    val h = d.zdt.hour.coerceIn(0, 23)
                    (h / 2) * 2
                }
                (22 downTo 0 step 2).mapNotNull { startHour ->
                    buckets[startHour]?.let { group ->
                        val label = "%02d:00–%02d:00".format(Locale.US, startHour, startHour + 2)
                        aggregateDetailRow(label, group)
                    }
                }
            }
            TokenRange.WEEK,
            TokenRange.MONTH,
            TokenRange.ALL,
            -> {
                // Rows group by local date, newest first, and are capped at 14 dates even for
                // MONTH and ALL. Labels are month/day without leading zeros, with the year
                // prepended only under ALL for dates outside today's year.
                decoded.groupBy { it.date }
                    .entries
                    .sortedByDescending { it.key }
                    .take(14)
                    .map { (date, group) ->
                        val label = if (
                            range == TokenRange.ALL && date.year != today.year
                        ) {
                            "${date.year}/${date.monthValue}/${date.dayOfMonth}"
                        } else {
                            "${date.monthValue}/${date.dayOfMonth}"
                        }
                        aggregateDetailRow(label, group)
                    }
            }
        }
    }

    /**
     * Sums a group the same way summarize does, without thinking. cached stays null unless some
     * row reported it, and the rate uses the same clamp and zero-prompt rule.
     */
    private fun aggregateDetailRow(label: String, group: List<DecodedUsageRow>): TokenDetailRow {
        var total = 0L
        var prompt = 0L
        var completion = 0L
        var cachedSum = 0L
        var cachedAny = false
        group.forEach { r ->
            total += r.total
            prompt += r.prompt
            completion += r.completion
            r.cached?.let {
                cachedAny = true
                cachedSum += it
            }
        }
        val cached = if (cachedAny) cachedSum else null
        val cacheRate = cached?.let { c ->
            if (prompt > 0L) (c.toFloat() / prompt.toFloat()).coerceIn(0f, 1f) else 0f
        }
        return TokenDetailRow(
            label = label,
            total = total,
            prompt = prompt,
            completion = completion,
            cached = cached,
            cacheRate = cacheRate,
        )
    }

    /** Internal row shape after decoding packets + applying range filters. */
    private data class DecodedUsageRow(
        val zdt: ZonedDateTime,
        val date: LocalDate,
        val total: Long,
        val prompt: Long,
        val completion: Long,
        val cached: Long?,
        val thinking: Long?,
    )
}
