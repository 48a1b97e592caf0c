package com.ixlavio.cleos.ai

import android.graphics.Bitmap

/** A media session's now-playing snapshot. */
data class NowPlaying(
    val player: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val positionMs: Long,
    /** Time at the [positionMs] snapshot. */
    val at: Long,
    val playing: Boolean,
    /** Playback speed (1.0 = normal). Scales the projected position. */
    val speed: Float = 1.0f,
    /** Cover art (null when none is provided). */
    val art: Bitmap? = null,
    /** Lyrics for this track (null when not available). */
    val words: List<LyricLine>? = null,
    /** Whether the player has this track liked (null = unknown). */
    val playerLiked: Boolean? = null,
    /** Mid-change snapshot. */
    val transitional: Boolean = false
) {
    /** Position projected to [now] while playing, clamped to the track length. */
    fun position(now: Long): Long {
        // Elapsed time since the snapshot is scaled by speed. For example, 10000 + (3000 - 1000) *
        // 1.5 gives 13000.
        val p = if (playing) positionMs + ((now - at) * speed).toLong() else positionMs
        // A non-positive duration means the length is unknown, so the position is only floored at
        // zero.
        return if (durationMs > 0) p.coerceIn(0, durationMs) else p.coerceAtLeast(0)
    }
    /**
     * Key built from whole seconds, so durations within the same second give equal keys.
     */
    val song: String get() = "$title|$artist|${durationMs / 1000}"
}
