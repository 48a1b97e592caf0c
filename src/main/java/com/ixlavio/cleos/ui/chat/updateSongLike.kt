/*
 * Writes the heart toggle into settings and keeps the liked list and the unliked-key set in step
 * for one song.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.NowPlaying
import com.ixlavio.cleos.data.MusicLikes

/** 持久化红心状态：点亮时加入喜欢列表，取消时记入不喜欢的歌曲键。 */
suspend fun updateSongLike(
    c: AppContainer,
    nextLiked: Boolean,
    np: NowPlaying,
    songKey: String,
) {
    c.settings.update { cur ->
        if (nextLiked) {
            cur.copy(
                userLikedSongs = MusicLikes.add(cur.userLikedSongs, np.title, np.artist, np.album),
                userUnlikedSongKeys = cur.userUnlikedSongKeys - songKey
            )
        } else {
            cur.copy(
                userLikedSongs = MusicLikes.remove(cur.userLikedSongs, np.title, np.artist),
                userUnlikedSongKeys = (cur.userUnlikedSongKeys - songKey + songKey).toList().takeLast(500).toSet()
            )
        }
    }
}
