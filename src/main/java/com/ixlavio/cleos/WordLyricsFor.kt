package com.ixlavio.cleos

import com.ixlavio.cleos.ai.LyricLine
import com.ixlavio.cleos.ai.NowPlaying

/** 取当前歌曲的歌词行。 */
internal suspend fun AppContainer.wordLyricsFor(np: NowPlaying): List<LyricLine>? =
    lyrics.of(np.title, np.artist, np.durationMs)
