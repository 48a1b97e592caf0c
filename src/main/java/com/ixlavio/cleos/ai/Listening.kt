package com.ixlavio.cleos.ai

import android.os.SystemClock
import kotlinx.coroutines.withTimeoutOrNull

class Listening(
    private val music: MusicSource,
    private val lyrics: Lyrics,
) {
    private companion object {
        // Upper bound on the wait for synced lyrics when the player has none.
        const val WORDS_WAIT_MS = 4_000L
    }

    // Builds the listening line from the current player state. Synced lyrics
    // are awaited with a bounded wait; plain lyrics are only a short fallback.
    suspend fun line(): String? {
        if (!music.allowed()) return null
        val np = music.now() ?: return null
        if (!np.playing) return null
        // Words from the player take priority. A timeout gives null, which is treated the same as
        // having no lyrics.
        val words = np.words ?: withTimeoutOrNull(WORDS_WAIT_MS) {
            lyrics.of(np.title, np.artist, np.durationMs)
        }
        // An empty list counts as having no synced lyrics.
        if (!words.isNullOrEmpty()) {
            return MusicText.listeningWithContext(np, words, np.position(SystemClock.elapsedRealtime()), null)
        }
        // No synced lyrics: fall back to plain lyrics, bounded by a short wait.
        val plain = withTimeoutOrNull(500L) { lyrics.plainOf(np.title, np.artist, np.durationMs) }
        // At this point words is null or empty, and plain is null if the short wait timed out.
        return MusicText.listeningWithContext(
            np, words, np.position(SystemClock.elapsedRealtime()), plain)
    }
}
