package com.ixlavio.cleos.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Song info parsed from the player's { songName, artist, album, lyric, noLyric } JSON.
 *  - [words] is null when there is no lyric text or it parses to no lines.
 *  - [noWords] is true only when noLyric is the boolean true.
 * Blank or non-string fields come back as null; unknown keys are ignored.
 */
data class PlayerLyrics(
    val song: String?,
    val artist: String?,
    val album: String?,
    val words: List<LyricLine>?,
    val noWords: Boolean,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        const val KEY = "lyricInfo"

        fun parse(text: String?): PlayerLyrics? {
            if (text.isNullOrBlank()) return null
            // Malformed JSON and a root that is not an object (an array or a bare value) both give
            // null instead of throwing.
            val root = runCatching { json.parseToJsonElement(text) as? JsonObject }
                .getOrNull() ?: return null
            // Only string values count: a numeric "artist": 5 gives null, and a whitespace-only
            // value trims to empty and also gives null.
            fun field(name: String): String? =
                (root[name] as? JsonPrimitive)?.takeIf { it.isString }
                    ?.content?.trim()?.takeIf { it.isNotEmpty() }
            return PlayerLyrics(
                song = field("songName"),
                artist = field("artist"),
                album = field("album"),
                words = field("lyric")?.let(Lrc::parse)?.takeIf(List<LyricLine>::isNotEmpty),
                noWords = (root["noLyric"] as? JsonPrimitive)?.booleanOrNull == true,
            )
        }
    }
}
