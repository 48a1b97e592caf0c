/*
 * Looks up a NetEase song id for a title and artist by querying the public web search endpoint and
 * scoring the returned candidates. The suspend resolve shifts the work to the IO dispatcher, and
 * resolveBlocking does the cache check, HTTP call and parsing. pickBestSongId is a pure function
 * over the response JSON and can be called on its own. Only successful lookups are cached, in a
 * size-bounded map shared by all callers and guarded by locking on it.
 */
package com.ixlavio.cleos.ai

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Resolución del song id NetEase a partir de canción y artista. */
object NetEaseSongResolver {
    private const val MAX_CACHE = 120

    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(3500, TimeUnit.MILLISECONDS)
        .readTimeout(4000, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Access-ordered map: each get moves an entry to the end, so once size exceeds 120 the least
     * recently used key is evicted.
     */
    private val cache = object : LinkedHashMap<String, Long>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean =
            size > MAX_CACHE
    }

    suspend fun resolve(song: String, artist: String): Long? =
        withContext(Dispatchers.IO) { resolveBlocking(song, artist) }

    /** Llamadas bloqueantes: usar desde Dispatchers.IO. */
    fun resolveBlocking(song: String, artist: String): Long? {
        val songClean = song.trim()
        val artistClean = artist.trim()
        val query = listOf(songClean, artistClean)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // Blank parts are dropped from the query, so a call with both blank returns null without
        // any network request.
        if (query.isBlank()) return null

        // Key uses the trimmed, lowercased inputs, e.g. ("Hello", " Adele ") gives "hello|adele",
        // so case and outer spaces don't split the cache.
        val key = "${songClean.lowercase(Locale.ROOT)}|${artistClean.lowercase(Locale.ROOT)}"
        synchronized(cache) { cache[key] }?.let { return it }

        val encoded = runCatching {
            URLEncoder.encode(query, StandardCharsets.UTF_8.name())
        }.getOrNull() ?: return null
        val url = "https://music.163.com/api/search/get/web?s=$encoded&type=1&limit=8"

        val request = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36",
            )
            .header("Referer", "https://music.163.com/")
            .get()
            .build()

        // Exceptions, non-2xx responses and missing bodies all yield null and are not cached, so
        // later calls retry the request.
        val body = runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                resp.body?.string()
            }
        }.getOrNull() ?: return null

        val id = pickBestSongId(body, songClean, artistClean) ?: return null
        synchronized(cache) { cache[key] = id }
        return id
    }

    fun pickBestSongId(jsonText: String, song: String, artist: String): Long? {
        // Malformed JSON or a missing result.songs array gives null rather than throwing.
        val root = runCatching { json.parseToJsonElement(jsonText) as? JsonObject }.getOrNull() ?: return null
        val result = root["result"] as? JsonObject ?: return null
        val songs = result["songs"] as? JsonArray ?: return null
        if (songs.isEmpty()) return null

        val wantSong = song.trim().lowercase(Locale.ROOT)
        val wantArtist = artist.trim().lowercase(Locale.ROOT)
        // If the requested title itself contains one of these markers, the derived-version penalty
        // below is turned off.
        val wantsDerived = listOf("伴奏", "dj", "remix", "翻唱", "live", "inst")
            .any { wantSong.contains(it) }

        var bestId: Long? = null
        var bestScore = Int.MIN_VALUE

        // Puntúa por posición, coincidencia de nombre y artista; penaliza versiones derivadas no pedidas.
        songs.forEachIndexed { index, el ->
            val o = el as? JsonObject ?: return@forEachIndexed
            val id = o["id"]?.jsonPrimitive?.longOrNull ?: return@forEachIndexed
            val name = o["name"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
            val nameLower = name.lowercase(Locale.ROOT)
            val artists = (o["artists"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull?.trim() }
                .orEmpty()
            val artistJoined = artists.joinToString(" / ").lowercase(Locale.ROOT)

            // Earlier results weigh more: with 8 songs, index 0 starts at 16 and index 7 at 2.
            var score = (songs.size - index) * 2
            if (wantSong.isNotEmpty()) {
                when {
                    // Example with 8 songs: an exact title and artist match at index 0 scores
                    // 16+45+35=96, beating a prefix match at index 2 with 12+28+35=75.
                    nameLower == wantSong -> score += 45
                    nameLower.startsWith("$wantSong ") ||
                        nameLower.startsWith("$wantSong(") ||
                        nameLower.startsWith("$wantSong（") -> score += 28
                    nameLower.contains(wantSong) -> score += 18
                }
            }
            if (wantArtist.isNotEmpty() && artistJoined.contains(wantArtist)) {
                score += 35
            }
            // This penalty list is shorter than the one above, so "live" or "inst" in a title
            // never lowers its score.
            if (!wantsDerived && listOf("伴奏", "dj", "remix", "翻唱").any { nameLower.contains(it) }) {
                score -= 28
            }
            // Strict comparison keeps the earlier result when scores tie.
            if (score > bestScore) {
                bestScore = score
                bestId = id
            }
        }
        return bestId
    }
}
