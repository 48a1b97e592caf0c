package com.ixlavio.cleos.ai

import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * One private call's measurement handle. Stage events carry call shape, not
 * prompt or media data.
 */
class CallTiming(
    private val diagnostic: (String) -> Unit,
    incoming: Boolean,
    /** Same time base as [clock]. */
    private val since: Long,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val id: String = UUID.randomUUID().toString().take(8),
) {
    private val route = if (incoming) "incoming_call" else "private_call"
    private val first = mutableSetOf<CallTimingStage>()

    init {
        // The id goes into log lines, so it must be eight lowercase hex characters, as the start
        // of a UUID string is.
        require(id.matches(Regex("[a-f0-9]{8}")))
    }

    // Clamped to at most one day.
    private fun ms(start: Long) = (clock() - start).coerceIn(0L, 86_400_000L)

    /** Diagnostics must never turn timing into call failure. */
    private fun record(stage: CallTimingStage, result: String, elapsed: Long, category: String? = null) =
        runCatching {
            val suffix = category?.let { " category=$it" }.orEmpty()
            diagnostic(
                "event=call_stage route=$route requestId=$id stage=${stage.label} " +
                "result=$result elapsedMs=$elapsed$suffix",
            )
        }.let { }

    /** Records the time since [since] once per stage and call. */
    fun first(stage: CallTimingStage) {
        // add returns true only on a stage's first call, so racing callers log it once; logging
        // runs outside the lock.
        if (synchronized(first) { first.add(stage) }) record(stage, "ok", ms(since))
    }

    /**
     * Times [block] under [stage], recording its start and then whether it
     * finished, was cancelled or failed.
     */
    suspend fun <T> measure(stage: CallTimingStage, block: suspend () -> T): T {
        val start = clock()
        record(stage, "start", 0L)
        return try {
            block().also { record(stage, "ok", ms(start)) }
        } catch (error: CancellationException) {
            record(stage, "cancelled", ms(start))
            throw error
        } catch (error: Exception) {
            record(stage, "failed", ms(start), GroupCallTrace.category(error))
            throw error
        }
    }
}
