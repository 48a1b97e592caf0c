/*
 * When the lifecycle pauses or the effect is disposed, stops playback through stop, passing the
 * shared player array and playing state.
 */
package com.ixlavio.cleos.ui.favorites

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class StopPlayerOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val players: Array<MediaPlayer?>,
    private val playing: MutableState<String?>,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        stop(players, playing)
    }
}
