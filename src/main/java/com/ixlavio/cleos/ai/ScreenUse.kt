/*
 * Replays screen and lock events in time order to estimate use within the window, crediting each
 * span between events by the states then in force. Spans with both states true count; spans where
 * a state is still unknown (before any event, or after Startup) only mark the result incomplete.
 */
package com.ixlavio.cleos.ai

/** Counts only time that has both a live screen and unlocked user state. */
object ScreenUse {
    fun estimate(events: List<ScreenUseEvent>, begin: Long, end: Long): ScreenUseEstimate? {
        require(end >= begin)
        // Events before begin still set the starting state; the clamp in add keeps their time out
        // of the total.
        val ordered = events.filter { it.at <= end }.sortedBy { it.at }
        if (ordered.isEmpty()) return null
        var screen: Boolean? = null
        var unlocked: Boolean? = null
        var cursor = begin
        var affirmed = 0L
        var unaffirmed = 0L

        fun add(until: Long) {
            val stop = until.coerceIn(begin, end)
            if (stop <= cursor) return
            when {
                screen == true && unlocked == true -> affirmed += stop - cursor
                screen != false && unlocked != false -> unaffirmed += stop - cursor
            }
            cursor = stop
        }
        for (event in ordered) {
            add(event.at)
            when (event.kind) {
                ScreenUseEvent.Kind.On -> screen = true
                ScreenUseEvent.Kind.Off -> screen = false
                ScreenUseEvent.Kind.Unlock -> unlocked = true
                ScreenUseEvent.Kind.Lock -> unlocked = false
                ScreenUseEvent.Kind.Shutdown -> {
                    screen = false
                    unlocked = false
                }
                ScreenUseEvent.Kind.Startup -> {
                    screen = null
                    unlocked = null
                }
            }
        }
        // Closes the last span, so the state after the final event carries through to end.
        add(end)
        return ScreenUseEstimate(affirmed, unaffirmed > 0)
    }

    fun duration(millis: Long): String {
        // Rounds down to whole minutes, so 7,500,000 ms gives 125 minutes, shown as 2 hours 5
        // minutes.
        val minutes = millis.coerceAtLeast(0) / 60_000
        if (minutes == 0L) return "不足 1 分钟"
        return if (minutes < 60) "$minutes 分钟"
        else "${minutes / 60} 小时 ${minutes % 60} 分钟"
    }
}
