package com.ixlavio.cleos.ai

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * [Binaural] renders a mono utterance to an interleaved 2-channel stereo
 * waveform by running it through the [Hrirs] bank at a spatial position that
 * is re-evaluated per hop.
 *
 * The mono input is cut into Hann-windowed [FRAME]-sample frames spaced
 * [HOP] samples apart. Each non-silent frame is convolved with the left/right
 * impulse responses for the position returned by `where(t)` and overlap-added
 * into the output. The result is then gain-matched to the input's power and
 * limited to [PEAK].
 */
object Binaural {

    /**
     * Ceiling on the absolute sample value after gain matching.
     */
    private const val PEAK = 0.89f          // output peak ceiling

    /** Renders along an [EarPath] driven by the utterance's [SpeechClock]. */
    fun render(mono: FloatArray, hrirs: Hrirs, random: Random): FloatArray =
        render(mono, hrirs, EarPath(SpeechClock.of(mono, hrirs.rate), random)::at)

    /** [where] maps a time in seconds to an (azimuth, distance) pair. */
    fun render(
        mono: FloatArray,
        hrirs: Hrirs,
        where: (Double) -> Pair<Double, Double>,
    ): FloatArray {
        val rate = hrirs.rate
        val taps = hrirs.taps
        val window = FloatArray(FRAME) {
            (0.5 - 0.5 * cos(2.0 * Math.PI * it / FRAME.toDouble())).toFloat()
        }
        // Full convolution length: input samples plus taps minus one.
        val N = mono.size + taps - 1
        val out = FloatArray(N * 2)
        val frame = FloatArray(FRAME)
        val left = FloatArray(taps)
        val right = FloatArray(taps)

        // Because HOP is half of FRAME, Hann frames overlap by 50%. Starting at -HOP gives the
        // first samples the rising half of a window.
        var t0 = -HOP              // first frame starts half a frame before the input
        while (t0 < mono.size) {
            // (1) Window this hop's input. Skip the convolution entirely on a
            // silent hop — there's nothing to render.
            var any = false
            for (i in 0 until FRAME) {
                val j = t0 + i
                frame[i] = if (j in mono.indices) mono[j] * window[i] else 0f
                if (frame[i] != 0f) any = true
            }
            if (any) {
                // (2) Look up the impulse responses for this hop's position.
                val (azimuth, distance) = where((t0 + HOP).toDouble() / rate)
                hrirs.at(azimuth, distance, left, right)
                // (3) Overlap-add into the output at t0.
                for (i in 0 until FRAME) {
                    val f = frame[i]; if (f == 0f) continue
                    val at = t0 + i
                    for (m in 0 until taps) {
                        // The first frame starts before zero, so o can be negative; such taps are
                        // dropped.
                        val o = at + m; if (o !in 0 until N) continue
                        out[o * 2]     += f * left[m]
                        out[o * 2 + 1] += f * right[m]
                    }
                }
            }
            t0 += HOP
        }

        // RMS-match the un-rendered mono so the rendered output sounds
        // as loud as the input, then peak-normalize so it doesn't clip.
        val power = mono.fold(0.0) { a, v -> a + v.toDouble() * v } / max(1, mono.size)
        val stereo = out.fold(0.0) { a, v -> a + v.toDouble() * v } / max(1, out.size)
        // Afterwards the mean square per interleaved value is twice the mono's. Example: mono
        // power 0.01 and stereo 0.005 give gain sqrt(4) = 2. Silent output keeps gain 1.
        val gain = if (stereo > 0) sqrt(2.0 * power / stereo).toFloat() else 1f
        val peak = out.maxOfOrNull { abs(it) } ?: 0f
        // If gain would push the peak over PEAK, the scale becomes PEAK / peak instead, which can
        // be quieter than a full RMS match.
        val fit = if (peak * gain > PEAK) PEAK / peak else gain
        for (i in out.indices) out[i] *= fit
        return out
    }

    /** Frame length (Hann window width) and hop between frames, in samples. */
    private const val FRAME = 1024
    private const val HOP = 512
}
