/*
 * Adds a listen-together song to the recent history, capped at 120 entries, and while playback
 * runs posts a song_switched pair event for the current companion.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.NowPlaying
import com.ixlavio.cleos.data.MusicLikes

/** 记录[一起听]历史并往 feed 登一笔歌曲切了事件。 */
suspend fun recordListenTogetherSong(
    listenTogetherActive: Boolean,
    np: NowPlaying,
    c: AppContainer,
    state: State<ChatUiState>,
) {
    // An inactive session or a blank title changes nothing.
    if (!listenTogetherActive || np.title.isBlank()) return
    c.settings.update { cur ->
        cur.copy(
            recentTogetherSongs = MusicLikes.add(
                cur.recentTogetherSongs, np.title, np.artist, np.album
            ).take(120)
        )
    }
    // 一起听切歌 → 往 feed 登一笔社交事件，仅播放中切歌登。
    if (np.playing) {
        val who = state.value.companionId
        // For example, title A with artist B gives 《A》（B）, and a blank artist gives 《A》.
        val label = "《${np.title}》" + if (np.artist.isNotBlank()) "（${np.artist}）" else ""
        // replaceSameKind is set so a later switch can supersede this event.
        c.worldActivity.recordPair(who, "song_switched", "一起听切到了$label", replaceSameKind = true)
    }
}
