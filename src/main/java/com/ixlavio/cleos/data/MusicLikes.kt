/*
 * Keeps the list of liked songs, newest first and capped at MAX_SONGS. contains, add, remove and
 * normalize all decide identity through matches(). matches() ignores case and surrounding spaces,
 * and treats a blank artist as matching any artist. key() builds an exact title|artist string with
 * no such wildcard, and isUserLiked uses it for the explicit-unlike set.
 */
package com.ixlavio.cleos.data

/** 喜欢歌曲列表的纯规则：匹配、去重与截断上限。 */
object MusicLikes {
    const val MAX_SONGS = 500
    const val MAX_NOTE = 80

    /**
     * ("Song", "") gives "song|", which differs from "song|artist", so a key only finds an unlike
     * recorded with the same artist text.
     */
    fun key(title: String, artist: String): String =
        "${title.trim().lowercase()}|${artist.trim().lowercase()}"

    /**
     * ("Hello", "") against (" hello", "Adele") is true, ("Hello", "A") against ("Hello", "B") is
     * false, and an empty title never matches anything.
     */
    fun matches(aTitle: String, aArtist: String, bTitle: String, bArtist: String): Boolean {
        val t1 = aTitle.trim().lowercase()
        val t2 = bTitle.trim().lowercase()
        if (t1.isEmpty() || t1 != t2) return false
        val a1 = aArtist.trim().lowercase()
        val a2 = bArtist.trim().lowercase()
        // 空艺术家按曲名匹配；两边都明确且不同才算不同歌。
        return a1.isEmpty() || a2.isEmpty() || a1 == a2
    }

    fun contains(list: List<LikedSong>, title: String, artist: String): Boolean =
        list.any { matches(it.title, it.artist, title, artist) }

    /**
     * An explicit unlike wins first. After that, either a saved like or playerLiked == true is
     * enough, and a null playerLiked counts as not liked.
     */
    fun isUserLiked(
        title: String,
        artist: String,
        playerLiked: Boolean?,
        savedLikes: List<LikedSong>,
        explicitUnlikes: Set<String>
    ): Boolean {
        val eventKey = key(title, artist)
        // 显式取消喜欢要压过播放器缓存的旧 true。
        if (eventKey in explicitUnlikes) return false
        return contains(savedLikes, title, artist) || playerLiked == true
    }

    fun add(
        list: List<LikedSong>,
        title: String,
        artist: String = "",
        album: String = "",
        note: String = "",
        now: Long = System.currentTimeMillis()
    ): List<LikedSong> {
        // Line breaks become spaces, so every stored field stays on one line. A title that is
        // blank after cleaning leaves the list unchanged.
        val cleanTitle = Regex("[\\r\\n]+").replace(title, " ").trim().take(80)
        if (cleanTitle.isEmpty()) return list
        val cleanArtist = Regex("[\\r\\n]+").replace(artist, " ").trim().take(60)
        val cleanAlbum = Regex("[\\r\\n]+").replace(album, " ").trim().take(60)
        val cleanNote = Regex("[\\r\\n]+").replace(note, " ").trim().take(MAX_NOTE)
        // Because a blank artist is a wildcard, adding ("Song", "") removes every entry titled
        // "Song", whatever its artist.
        val withoutDuplicate = list.filterNot {
            matches(it.title, it.artist, cleanTitle, cleanArtist)
        }
        // The new entry goes in front, so take(MAX_SONGS) cuts the oldest entries at the end.
        return (listOf(
            LikedSong(
                title = cleanTitle,
                artist = cleanArtist,
                album = cleanAlbum,
                likedAt = now.coerceAtLeast(0L),
                note = cleanNote
            )
        ) + withoutDuplicate).take(MAX_SONGS)
    }

    fun remove(list: List<LikedSong>, title: String, artist: String = ""): List<LikedSong> =
        list.filterNot { matches(it.title, it.artist, title, artist) }

    /** 清洗每一项、按曲名与艺术家去重，并截断到上限。 */
    fun normalize(list: List<LikedSong>): List<LikedSong> {
        // The first occurrence of each song is kept and later duplicates are skipped, which keeps
        // the original order.
        val out = ArrayList<LikedSong>(list.size.coerceAtMost(MAX_SONGS))
        for (song in list) {
            val title = Regex("[\\r\\n]+").replace(song.title, " ").trim().take(80)
            if (title.isEmpty()) continue
            val artist = Regex("[\\r\\n]+").replace(song.artist, " ").trim().take(60)
            if (out.any { matches(it.title, it.artist, title, artist) }) continue
            out.add(
                LikedSong(
                    title = title,
                    artist = artist,
                    album = Regex("[\\r\\n]+").replace(song.album, " ").trim().take(60),
                    likedAt = song.likedAt.coerceAtLeast(0L),
                    note = Regex("[\\r\\n]+").replace(song.note, " ").trim().take(MAX_NOTE)
                )
            )
            // Processing stops once 500 entries are kept, so anything after that is dropped
            // without being checked.
            if (out.size >= MAX_SONGS) break
        }
        return out
    }
}
