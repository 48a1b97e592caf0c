/*
 * Acts as the flow collector for listen-together auto-disconnect events. It writes directly into
 * MutableState holders shared with the chat screen, so a matching event closes the card, panel and
 * bar together.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.ai.ListenTogetherMonitor
import com.ixlavio.cleos.ai.NowPlaying
import kotlinx.coroutines.flow.FlowCollector

/**
 * 一起听被自动断开时，若涉及当前伙伴，就收起音乐卡片、一起听面板与播放条，
 * 清空当前歌曲，并给出已自动断开的提示。
 */
internal class AutoDisconnectCollector(
    private val state: State<ChatUiState>,
    private val musicCardExpanded: MutableState<Boolean>,
    private val listenTogetherOpen: MutableState<Boolean>,
    private val barShown: MutableState<Boolean>,
    private val barSong: MutableState<NowPlaying?>,
    private val voiceHint: MutableState<String?>,
) : FlowCollector<ListenTogetherMonitor.AutoDisconnectEvent> {
    override suspend fun emit(value: ListenTogetherMonitor.AutoDisconnectEvent) {
        // The companion id is read on every emit, so switching companions after construction is
        // still respected. Events for other companions change nothing.
        if (value.companionIds.contains(state.value.companionId)) {
            musicCardExpanded.value = false
            listenTogetherOpen.value = false
            barShown.value = false
            barSong.value = null
            voiceHint.value = "音乐软件已关闭，已自动断开一起听"
        }
    }
}
