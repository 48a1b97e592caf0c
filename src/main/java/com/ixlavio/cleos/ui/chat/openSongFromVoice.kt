/*
 * Opens a song through the music service and sets a voice hint for two outcomes; any other result
 * leaves the hint unchanged.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.OpenSongResult

/** 打开歌曲，并按结果更新语音提示。 */
suspend fun openSongFromVoice(
    c: AppContainer,
    title: String,
    artist: String,
    voiceHint: MutableState<String>,
) {
    when (c.music.openSongAndReturn(title, artist)) {
        // The hint shows only the title; the artist is used just for the lookup.
        OpenSongResult.CopiedAndOpenedPlayer ->
            voiceHint.value = "已复制《${title}》，切到播放器即可播放"

        OpenSongResult.NoPlayerFound ->
            voiceHint.value = "未检测到已安装的音乐播放器"

        else -> Unit
    }
}
