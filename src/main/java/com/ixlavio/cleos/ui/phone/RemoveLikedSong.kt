package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MusicLikes

/**
 * Removes a song from the user's persisted liked list.
 */
private suspend fun removeLikedSong(
    container: AppContainer,
    title: String,
    artist: String
) {
    // Unlike adding a like, this leaves userUnlikedSongKeys unchanged; only the liked list
    // changes.
    container.settings.update { cur ->
        cur.copy(
            userLikedSongs = MusicLikes.remove(cur.userLikedSongs, title, artist),
        )
    }
}
