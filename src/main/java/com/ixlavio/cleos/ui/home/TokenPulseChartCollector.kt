package com.ixlavio.cleos.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// ───────────────────────── Token Pulse (retro ECG heartbeat) ─────────────────────────

/**
 * Collects sweep positions of the pulse chart and, once per lap, mints a fresh target amplitude
 * for each beat the sweep has just passed. Laps are counted by detecting the sweep wrapping back.
 */
internal class TokenPulseChartCollector(
    private val lastSweep: Ref.FloatRef,
    private val lap: Ref.IntRef,
    private val beats: List<TokenPulseBeat>,
    private val cycleCounts: IntArray,
    private val liveTargets: SnapshotStateList<Float>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
            // Wrap detection: sweep just jumped backward ~a full lap.
            val wrapped = value + 0.35f < lastSweep.element
            if (wrapped) lap.element++
            lastSweep.element = value
            for (i in beats.indices) {
                val beat = beats[i]
                // Sweep has "just passed" this beat when (value − beat.x + 1) % 1 lands in the
                // 0.45..0.8 band behind the cursor.
                val delta = ((value - beat.xFraction) + 1f) % 1f
                val justPassed = delta in 0.45f..0.8f
                // Storing lap + 1 marks the beat as ticked for this lap, so it fires at most once
                // per lap.
                val alreadyTicked = cycleCounts[i] == lap.element + 1
                if (justPassed && !alreadyTicked) {
                    // New ECG cycle starts at this beat — mint a fresh target with bounded jitter.
                    cycleCounts[i] = lap.element + 1
                    // Seed is 0.00..0.99 and fixed per lap and beat, giving scale 0.55..1.27 and
                    // jitter within ±0.08 before the 0.2..1 clamp.
                    val seed = ((lap.element + 1) * 73 + i * 31 + 17) % 100 / 100f
                    val scale = 0.55f + seed * 0.73f
                    val jitter = ((seed - 0.5f) * 2f) * 0.08f
                    liveTargets[i] = (beat.amplitude * scale + jitter).coerceIn(0.2f, 1f)
                }
            }
    }
}
