/*
 * Advances a shared disc angle once per frame while the track plays, at 15 degrees per second.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos
import com.ixlavio.cleos.ai.NowPlaying
import kotlin.ranges.coerceIn

private suspend fun spinDisc(playing: NowPlaying, discAngle: MutableFloatState) {
    if (!playing.playing) return
    var lastFrameNs = 0L
    while (true) {
        withFrameNanos { frameTimeNs ->
            if (lastFrameNs != 0L) {
                // Frame gap in seconds, capped at 0.1 so a stall cannot jump the disc; the first
                // frame only records its time.
                val dt = ((frameTimeNs - lastFrameNs) / 1_000_000_000f).coerceIn(0f, 0.1f)
                discAngle.floatValue = (discAngle.floatValue + 15f * dt) % 360f
            }
            lastFrameNs = frameTimeNs
        }
    }
}
