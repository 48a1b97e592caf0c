/*
 * Hands a song title and artist line to the app's music component.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer

private suspend fun openSong(appC: AppContainer, songTitle: String, artistLine: String) {
    appC.music.openSongAsync(songTitle, artistLine)
}
