/*
 * Adapts the shared top-level play function into a one-argument callback for a single message,
 * passing along the pending-job and player arrays, the playing id and settings.
 */
package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.MessageEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Plays a tapped message aloud; the last argument tells whether it is an assistant message. */
private class PlayMessageHandler(
    private val m: MessageEntity,
    private val preparing: Array<Job?>,
    private val playScope: CoroutineScope,
    private val playing: MutableState<String?>,
    private val player: Array<MediaPlayer?>,
    private val c: AppContainer,
    private val appSettings: State<AppSettings>,
    private val voiceHint: MutableState<String?>,
) : (String) -> Unit {
    /**
     * The text argument is forwarded unchanged, and the assistant flag is true only when the role
     * is exactly "assistant".
     */
    override fun invoke(it: String) = play(
        preparing, playScope, playing, player, c, appSettings, voiceHint, it,
        m.role == "assistant",
    )
}
