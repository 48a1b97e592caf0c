package com.ixlavio.cleos.ai

/** One timed lyric line: it starts [atMs] into the song. */
data class LyricLine(val atMs: Long, val text: String)
