package com.ixlavio.cleos.ai

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Song search and lyric fetch against the music stand-in (stubs/start). */
class LyricsTest {
    private val lyrics = Lyrics(OkHttpClient())

    @Test
    fun theFoundSongsLyricsComeTimedAndPlain() = runBlocking {
        val words = requireNotNull(lyrics.of("晴天", "周杰伦", 300_000))
        assertTrue(words.zipWithNext().all { (a, b) -> a.atMs <= b.atMs })
        assertEquals(1, Lrc.at(words, words[1].atMs))
        assertEquals(-1, Lrc.at(words, words[0].atMs - 1))
        assertEquals(words.map { it.text }, lyrics.plainOf("晴天", "周杰伦", 300_000)!!.lines())
        // lyrics running past the track's length belong to another song
        assertNull(lyrics.of("晴天", "周杰伦", words.last().atMs - 1))
    }
}
