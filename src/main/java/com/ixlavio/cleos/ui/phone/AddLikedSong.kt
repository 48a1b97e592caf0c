package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MusicLikes

/** PhoneTab's `c.addMyLikedSong`: a song added to my liked songs with its note. */
internal suspend fun AppContainer.addMyLikedSong(
    title: String,
    artist: String,
    note: String
) {
    // Both fields change in one update call, so liked and unliked keys are written together.
    settings.update { cur ->
        cur.copy(
            userLikedSongs = MusicLikes.add(cur.userLikedSongs, title, artist, note = note),
            // Liking the song again takes it off the user's unliked keys.
            userUnlikedSongKeys = cur.userUnlikedSongKeys - MusicLikes.key(title, artist),
        )
    }
}
