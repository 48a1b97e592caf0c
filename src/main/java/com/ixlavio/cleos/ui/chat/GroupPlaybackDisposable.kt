/*
 * Compose effect cleanup for group playback: on dispose it detaches the lifecycle observer, then
 * passes the players and the shared playing flag to rememberGroupPlaybackStop.
 */
package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class GroupPlaybackDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val players: Array<MediaPlayer>,
    private val playing: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first so no later lifecycle event reaches the observer.
        owner.lifecycle.removeObserver(observer)
        rememberGroupPlaybackStop(players, playing)
    }
}
