/*
 * Enforces a minimum gap between allowed events, timed with an injectable millisecond clock.
 * checkAndMark tests and records under one lock, remainingSeconds only reads, and reset clears the
 * record. A stored time of zero means nothing has been recorded, so the next check passes.
 */
package com.ixlavio.cleos.companion

class InterventionCooldown(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private var lastInterventionAtMs: Long = 0L
    private val lock = Any()

    fun remainingSeconds(cooldownMinutes: Int): Long {
        // Minutes below 1 count as 1, so the window is never shorter than 60,000 ms.
        val windowMs = cooldownMinutes.coerceAtLeast(1) * 60_000L
        synchronized(lock) {
            if (lastInterventionAtMs <= 0L) return 0L
            val elapsed = clock() - lastInterventionAtMs
            // A negative elapsed time, where the clock is earlier than the stored mark, ends the
            // cooldown instead of extending it.
            if (elapsed < 0L || elapsed >= windowMs) return 0L
            // Round up to whole seconds
            return ((windowMs - elapsed + 999L) / 1000L)
        }
    }

    fun checkAndMark(cooldownMinutes: Int): CooldownResult {
        val windowMs = cooldownMinutes.coerceAtLeast(1) * 60_000L
        synchronized(lock) {
            val now = clock()
            val elapsed = now - lastInterventionAtMs
            if (lastInterventionAtMs > 0L && elapsed >= 0L && elapsed < windowMs) {
                // Example: a 5-minute window with 1,500 ms elapsed leaves 298,500 ms, which rounds
                // up to 299 seconds.
                val remaining = ((windowMs - elapsed + 999L) / 1000L)
                return CooldownResult.CoolingDown(remaining)
            }
            lastInterventionAtMs = now
            return CooldownResult.Allowed
        }
    }

    fun reset() {
        synchronized(lock) { lastInterventionAtMs = 0L }
    }
}
