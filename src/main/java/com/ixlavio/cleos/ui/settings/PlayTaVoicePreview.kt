/*
 * Builds trial settings with the chosen voice, synthesizes a fixed sample sentence into the cache
 * directory and plays it on a new MediaPlayer that is published through player state. Failures set
 * a message, cancellation is rethrown, and the preparing flag is always cleared.
 */
package com.ixlavio.cleos.ui.settings

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.Speech
import com.ixlavio.cleos.ai.TaVoices
import com.ixlavio.cleos.data.AppSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import java.io.File

internal suspend fun CoroutineScope.playTaVoicePreview(
    settings: AppSettings,
    chosen: String,
    container: AppContainer,
    context: Context,
    player: MutableState<MediaPlayer?>,
    result: MutableState<String?>,
    preparing: MutableState<Boolean>,
) {
    try {
        val trial = TaVoices.withVoice(settings, chosen)
        // check throws IllegalStateException when the trial settings are not ready, so this case
        // ends in the generic failure branch below.
        check(Speech.ready(trial)) { "先选好音色，再试听" }
        val audio = container.speaker.reading(
            trial,
            "你好呀，这是我的声音。",
            File(context.cacheDir, "voice-preview"),
        )
        // Stop here if the preview was cancelled while the audio was being prepared.
        ensureActive()
        val next = MediaPlayer()
        try {
        next.setDataSource(audio.path)
        next.setOnCompletionListener { finished ->
            if (player.value === finished) player.value = null
            finished.release()
        }
        next.setOnErrorListener { failed, _, _ ->
            if (player.value === failed) player.value = null
            failed.release()
            result.value = "这段试听没有播放成功"
            true
        }
        next.prepare()
        next.start()
        } catch (e: Exception) {
            next.release()
            throw e
        }
        player.value = next
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        result.value = "试听未成功，音色没有保存；请检查共用平台和音色 ID。"
    } finally {
        preparing.value = false
    }
}
