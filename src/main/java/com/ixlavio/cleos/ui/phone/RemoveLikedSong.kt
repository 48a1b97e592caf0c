package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MusicLikes

/**
 * PhoneTab's `c.removeMyLikedSong`: removes a song from the user's persisted liked list.
 */
internal suspend fun AppContainer.removeMyLikedSong(
    title: String,
    artist: String
) {
    // Unlike adding a like, this leaves userUnlikedSongKeys unchanged; only the liked list
    // changes.
    settings.update { cur ->
        cur.copy(
            userLikedSongs = MusicLikes.remove(cur.userLikedSongs, title, artist),
        )
    }
}
