package com.ixlavio.cleos.ai

/**
 * Estimates per-app usage time between two instants from an event log. Spans whose screen,
 * lock or app state is unknown are flagged incomplete rather than guessed.
 */
object AppUse {
    fun estimate(events: List<AppUseEvent>, begin: Long, end: Long): AppUseEstimate? {
        // Throws IllegalArgumentException when end precedes begin; begin == end gives an empty
        // window.
        require(end >= begin)
        // Events after `end` are dropped; earlier ones still establish the state at `begin`.
        val es = events.filter { it.at <= end }.sortedBy { it.at }
        if (es.isEmpty()) return null

        val durations = mutableMapOf<String, Long>()
        val active = mutableSetOf<Pair<String, String>>()  // resumed, not yet paused or stopped
        var screenOn: Boolean? = null                       // unknown before the first event
        var unlocked: Boolean? = null
        var cursor = begin
        var incomplete = false
        var anyResumed = false

        // Credits the span from cursor to upTo, clamped to [begin, end], to the active apps.
        fun advance(upTo: Long) {
            val t = upTo.coerceIn(begin, end)
            // Events before begin clamp to begin and credit nothing; they only set state.
            if (t <= cursor) return
            when {
                screenOn == true && unlocked == true -> {
                    // Activities of one package collapse to one entry, so two resumed activities
                    // of a package for 10 units credit 10, not 20.
                    val pkgs = active.mapTo(mutableSetOf()) { it.first }
                    pkgs.forEach { durations[it] = (durations[it] ?: 0) + (t - cursor) }
                    // In use, but no app to credit.
                    if (pkgs.isEmpty()) incomplete = true
                }
                screenOn == false || unlocked == false -> {}     // known-idle span — nothing lost
                else -> incomplete = true                         // state unknown
            }
            cursor = t
        }

        for (e in es) {
            // Credit the span up to this event under the state before it; the event's own change
            // applies only afterwards.
            advance(e.at)
            val key = e.packageName to e.activity
            when (e.kind) {
                AppUseEvent.Kind.Resume -> {
                    // Events without a package name are ignored.
                    if (e.packageName.isBlank()) continue
                    anyResumed = true
                    active.add(key)
                }
                AppUseEvent.Kind.Pause -> {
                    if (e.packageName.isBlank()) continue
                    anyResumed = true
                    // A Pause in range without a matching Resume means the app was resumed earlier.
                    if (!active.remove(key) && e.at >= begin) incomplete = true
                }
                // Unlike Pause, a Stop with no matching Resume does not mark the estimate
                // incomplete.
                AppUseEvent.Kind.Stop -> if (e.packageName.isNotBlank()) {
                    anyResumed = true
                    active.remove(key)
                }
                AppUseEvent.Kind.On -> screenOn = true
                AppUseEvent.Kind.Off -> screenOn = false
                AppUseEvent.Kind.Unlock -> unlocked = true
                AppUseEvent.Kind.Lock -> unlocked = false
                AppUseEvent.Kind.Shutdown -> {
                    // The device is off, so nothing is counted until it starts again.
                    screenOn = false; unlocked = false; active.clear()
                }
                AppUseEvent.Kind.Startup -> {
                    // After boot the screen and lock state are unknown until logged.
                    screenOn = null; unlocked = null; active.clear()
                }
            }
        }
        // Credits the tail from the last event to end under the final state.
        advance(end)
        // No app events at all: there is no usage to report.
        if (!anyResumed) return null
        return AppUseEstimate(durations.filterValues { it > 0L }, incomplete)
    }
}
