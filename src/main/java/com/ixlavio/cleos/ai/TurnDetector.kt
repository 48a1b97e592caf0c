package com.ixlavio.cleos.ai

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Splits a stream of 20ms mic [FRAME]s into turns. A gap of [PAUSE_MS]
 * reports a [Paused], and a gap of [END_MS] reports an [Ended].
 *
 * The loudness threshold follows an adaptive noise floor estimated from
 * the quiet between turns, not a fixed level.
 */
class TurnDetector {

    /** True while there is a turn listening out a gap. */
    val speaking: Boolean get() = current != null

    /** 0..1 loudness of what just came in, for a HUD. */
    var level: Float = 0f
        private set

    /** The frames the current turn has so far, or null outside one. */
    private var current: MutableList<ShortArray>? = null

    /** Whether a [Paused] was already reported for the current gap. */
    private var paused = false

    /** Voiced frames counted in the current turn. */
    private var voiced = 0

    /** Trailing quiet frames of the current turn: drops its silence tail. */
    private var quiet = 0

    /** Estimated noise floor; negative until the first frame arrives. */
    private var floor = -1.0

    /** Loudest frame heard since the current turn opened. */
    private var peak = 0.0

    /** Recent frame rms - last second, for letting the floor climb toward a steady level. */
    private val recent: ArrayDeque<Double> = ArrayDeque()

    /** Recent frames kept while not speaking, so a turn's start is not chopped off. */
    private val before: ArrayDeque<ShortArray> = ArrayDeque()

    /** Recent per-frame talking flags, to spot a real onset without one-frame spikes. */
    private val onset: ArrayDeque<Boolean> = ArrayDeque()

    /** One 16kHz s16 frame in; whatever that frame finished, if anything. */
    fun feed(frame: ShortArray, n: Int = frame.size): Heard? {
        // The s16 rms is turned into dB, with max(rms, 1.0) keeping log10 away from zero. The HUD
        // level maps 20..70 dB onto 0..1, so an rms of 1000 (60 dB) shows as 0.8.
        val rms = rms(frame, n)
        val dbfs = 20.0 * log10(max(rms, 1.0))
        level = ((dbfs - 20.0) / 50.0).coerceIn(0.0, 1.0).toFloat()
        // The first frame seeds the floor, capped at 300 so a loud first frame cannot start the
        // floor high.
        if (floor < 0) floor = rms.coerceAtMost(FLOOR_START_MAX)

        recent.addLast(rms)
        if (recent.size > WINDOW_FRAMES) recent.removeFirst()

        // The frame is copied because the turn keeps it past this call.
        val copy = frame.copyOf(n)
        val cur = current
        if (cur == null) {
            // A frame is hot above three times the floor, and never below 60. With a floor of 30,
            // that is above 90.
            val hot = rms > max(floor * ONSET_RATIO, ONSET_MIN)
            onset.addLast(hot)
            if (onset.size > ONSET_WINDOW) onset.removeFirst()
            before.addLast(copy)
            if (before.size > PRE_FRAMES) before.removeFirst()
            // Four hot frames out of the last six open a turn, so a single spike does not.
            if (onset.count { it } >= ONSET_FRAMES) {
                // Enough loud frames in the window: open a turn, starting
                // with the buffered frames.
                current = before.toMutableList()
                before.clear()
                onset.clear()
                quiet = 0
                // The onset frames count as voiced, which is 80ms toward MIN_VOICED_MS.
                voiced = ONSET_FRAMES
                paused = false
                peak = rms
            } else if (!hot) {
                // Track the floor on quiet frames: fast down, slow up.
                floor += (rms - floor) * if (rms < floor) 0.2 else 0.01
                floor = floor.coerceIn(FLOOR_MIN, FLOOR_MAX)
            }
            return null
        }

        cur.add(copy)
        peak = max(peak, rms)
        // A full window that stays steadily above the floor lets the floor
        // creep up toward it.
        val silentRms = recent.min()
        // Over a full one-second window, a minimum above 40% of the maximum means a steady level
        // rather than speech.
        if (recent.size == WINDOW_FRAMES && silentRms > floor && silentRms > recent.max() * STEADY_SHARE) {
            floor = (floor + (silentRms - floor) * 0.05).coerceAtMost(FLOOR_MAX)
        }
        // The bar for a voiced frame is the highest of twice the floor, 40, and 8% of the turn's
        // peak. A peak of 5000 sets the bar at 400.
        val voicedNow = rms > max(floor * VOICED_RATIO, max(VOICED_MIN, peak * PEAK_SHARE))
        if (voicedNow) {
            voiced += 1; quiet = 0; paused = false
        } else {
            quiet += 1
            // A frame below the floor pulls the floor down.
            if (rms < floor) floor = (floor + (rms - floor) * 0.2).coerceAtLeast(FLOOR_MIN)
        }
        // A turn ends after 60 quiet frames (1.2s), or at 3000 frames (60s).
        if (quiet * FRAME_MS < END_MS && cur.size * FRAME_MS < 60_000L) {
            // The gap reached PAUSE_MS after enough voiced audio: report a pause.
            return if (quiet * FRAME_MS == PAUSE_MS && voiced * FRAME_MS >= MIN_VOICED_MS) {
                paused = true
                Paused(said(cur))
            } else null
        }
        // The gap reached END_MS, or the turn hit its 60s cap: close it.
        current = null
        // Too little voiced audio was noise, not a turn.
        if (voiced * FRAME_MS < MIN_VOICED_MS) return null
        return Ended(said(cur), asPaused = paused)
    }

    /**
     * The turn's audio with the trailing silence cut, keeping only the
     * gap's first [TAIL_FRAMES] frames.
     */
    private fun said(cur: List<ShortArray>): ShortArray {
        // The cut keeps the gap's first 15 frames. At an end with quiet = 60, it drops the last 45
        // frames.
        val talk = max(0, quiet - TAIL_FRAMES)
        return join(cur.subList(0, cur.size - talk))
    }

    /** Abandon an open turn. */
    fun reset() {
        // The floor is kept, so the noise estimate survives a reset. Peak and paused are set again
        // when the next turn opens.
        current = null
        recent.clear()
        before.clear()
        onset.clear()
        quiet = 0
        voiced = 0
    }

    private fun rms(frame: ShortArray, n: Int): Double {
        if (n <= 0) return 0.0
        var sq = 0.0
        for (i in 0 until n) { val v = frame[i].toLong(); sq += (v * v).toDouble() }
        return sqrt(sq / n)
    }

    private fun join(frames: List<ShortArray>): ShortArray {
        val total = frames.sumOf { it.size }
        val out = ShortArray(total)
        var k = 0
        for (f in frames) { f.copyInto(out, k); k += f.size }
        return out
    }

    /** Something was heard: either a pause in a turn, or a gap that closed the turn. */
    sealed interface Heard

    /**
     * A gap of [PAUSE_MS] followed enough voiced audio. [pcm] is the
     * talking so far, without most of the trailing silence.
     */
    class Paused(val pcm: ShortArray) : Heard

    /**
     * A turn was closed by a gap of [END_MS] or by its length cap. [pcm] is
     * the talking, 16kHz mono s16, with at most [TAIL_FRAMES] frames of the
     * closing gap. [asPaused] tells whether a [Paused] was already reported
     * for that gap.
     */
    class Ended(val pcm: ShortArray, val asPaused: Boolean) : Heard

    companion object {
        const val FRAME = 320
        const val FRAME_MS = 20
        const val PAUSE_MS = 600
        const val END_MS = 1200
        private const val MIN_VOICED_MS = 300
        private const val FLOOR_MIN = 5.0
        private const val FLOOR_MAX = 3000.0
        private const val FLOOR_START_MAX = 300.0
        private const val ONSET_FRAMES = 4
        private const val ONSET_WINDOW = 6
        private const val ONSET_MIN = 60.0
        private const val ONSET_RATIO = 3.0
        private const val PRE_FRAMES = 15
        private const val TAIL_FRAMES = 15
        private const val WINDOW_FRAMES = 50
        private const val PEAK_SHARE = 0.08
        private const val STEADY_SHARE = 0.4
        private const val VOICED_MIN = 40.0
        private const val VOICED_RATIO = 2.0
    }
}
