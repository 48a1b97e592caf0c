/*
 * Fetches plain lyrics for the playing track by title, artist and duration.
 */
package com.ixlavio.cleos

import com.ixlavio.cleos.ai.NowPlaying

internal suspend fun AppContainer.plainLyricsFor(np: NowPlaying) =
    lyrics.plainOf(np.title, np.artist, np.durationMs)
