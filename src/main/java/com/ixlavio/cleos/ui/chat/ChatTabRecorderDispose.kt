/*
 * Cleanup for a disposable effect that runs when it leaves composition. It first passes the shared
 * preparing-job, player and playing-id holders to stopPlaying, then cancels the recorder and calls
 * vm.typing(false).
 */
package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ChatTabRecorderDispose(
    private val recorder: VoiceRecorder,
    private val vm: ChatViewModel,
    private val preparing: Array<Job?>,
    private val players: Array<MediaPlayer?>,
    private val playing: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        stopPlaying(preparing, players, playing)
        recorder.cancel(); vm.typing(false)
    }
}
