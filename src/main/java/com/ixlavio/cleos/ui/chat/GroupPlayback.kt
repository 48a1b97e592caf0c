/*
 * Keeps one MediaPlayer in a one-slot array, so stopping can release it and put a new instance in
 * its place. The play and stop lambdas are remembered on that array and always reach the current
 * player. A playing flag together with the stored file name decides which clip is reported as
 * playing. Completion, stop, failure or ON_STOP all clear the flag, and a change of groupId or
 * generation rebuilds all of the state.
 */
package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixlavio.cleos.ui.common.appContainer

/**
 * file is the name of the clip now playing, or null when none is; play takes a stored file name.
 */
internal data class GroupPlayback(
    val file: String?,
    val play: (String) -> Unit,
    val stop: () -> Unit,
)

/** Plays one saved group voice clip at a time; leaving the screen or the app stops it. */
@Composable
internal fun rememberGroupPlayback(groupId: Long, generation: Long, onProblem: (String) -> Unit): GroupPlayback {
    val c = appContainer()
    val owner = LocalLifecycleOwner.current
    /**
     * The array lets the stop helper swap the player in place; new keys give a new array and a new
     * player.
     */
    val players = remember(groupId, generation) { arrayOf(MediaPlayer()) }
    val playing = remember(groupId, generation) { mutableStateOf(false) }
    var file by remember(groupId, generation) { mutableStateOf<String?>(null) }
    val problem by rememberUpdatedState(onProblem)
    /**
     * The effect is keyed on the array, so each new player set gets its own lifecycle observer.
     */
    DisposableEffect(owner, players) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) rememberGroupPlaybackStop(players, playing)
        }
        owner.lifecycle.addObserver(observer)
        GroupPlaybackDisposable(owner, observer, players, playing)
    }
    val stop = remember(players) { { rememberGroupPlaybackStop(players, playing) } }
    val play = remember(players) {
        { name: String ->
            stop()
            try {
                players[0].apply {
                    setDataSource(c.images.file(name).path)
                    // On completion only the flag is cleared; file keeps the old name, but the
                    // return value hides it.
                    setOnCompletionListener { playing.value = false }
                    // prepare is synchronous, so a missing or unreadable file throws here.
                    prepare()
                    start()
                }
                file = name
                playing.value = true
            } catch (e: Exception) {
                // On any failure, the partly set-up player is released and replaced so that the
                // next play starts clean.
                rememberGroupPlaybackStop(players, playing)
                problem("这段语音放不出来")
            }
        }
    }
    /**
     * Reading playing.value here makes callers recompose when a clip ends.
     */
    return GroupPlayback(if (playing.value) file else null, play, stop)
}

/** Stops the player and puts a fresh one in its place, ready for the next clip. */
internal fun rememberGroupPlaybackStop(players: Array<MediaPlayer>, playing: MutableState<Boolean>) {
    players[0].release()
    players[0] = MediaPlayer()
    playing.value = false
}
