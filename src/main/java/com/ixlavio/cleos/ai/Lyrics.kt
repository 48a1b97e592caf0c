package com.ixlavio.cleos.ai

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lyrics of a song from NetEase: the song id comes from [NetEaseSongResolver], the LRC text from
 * its lyric endpoint. Answers are kept per song, so a song is fetched once.
 */
class Lyrics(http: OkHttpClient) {
    private val client = http.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()
    private val texts = mutableMapOf<String, String>()

    /** The timed lines, or null when there are none or they run past [durationMs] (another song's). */
    suspend fun of(title: String, artist: String, durationMs: Long): List<LyricLine>? =
        text(title, artist)?.let(Lrc::parse)?.takeIf { lines ->
            lines.isNotEmpty() && (durationMs <= 0 || lines.last().atMs <= durationMs)
        }

    /** The lyric text without time tags, or null when there is none. */
    suspend fun plainOf(title: String, artist: String, durationMs: Long): String? =
        text(title, artist)?.takeIf { lrc ->
            durationMs <= 0 || (Lrc.parse(lrc).lastOrNull()?.let { line -> line.atMs <= durationMs } ?: true)
        }?.lines()?.map { it.replace(Regex("""\[[^]]*]"""), "").trim() }
            ?.filter { it.isNotEmpty() }?.joinToString("\n")?.ifEmpty { null }

    private suspend fun text(title: String, artist: String): String? {
        val key = "$title|$artist"
        synchronized(texts) { texts[key] }?.let { return it }
        val id = NetEaseSongResolver.resolve(title, artist) ?: return null
        val request = Request.Builder().url("https://music.163.com/api/song/lyric?id=$id&lv=1&kv=1&tv=-1")
            .header("Referer", "https://music.163.com/").build()
        val text = runCatching {
            client.fetch(request) { response ->
                if (!response.isSuccessful) return@fetch null
                val root = Json.parseToJsonElement(requireNotNull(response.body).string()) as? JsonObject
                ((root?.get("lrc") as? JsonObject)?.get("lyric") as? JsonPrimitive)?.content
            }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        synchronized(texts) { texts[key] = text }
        return text
    }
}
