/*
 * Holds a serializable listen-together invite made of song, artist, reason and a status string
 * that defaults to pending, plus derived text for display.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable

@Serializable
data class ListenTogetherInvite(
    val song: String = "",
    val artist: String = "",
    val reason: String = "",
    val status: String = PENDING,
) {
    /** 是否记得具体哪首歌。 */
    val hasSong: Boolean get() = song.isNotBlank()

    /** 展示用的标题：《歌名》 · 歌手，缺哪项就省去哪项。 */
    val displaySong: String
        get() = buildString {
            if (song.isNotBlank()) append("《").append(song.trim()).append("》")
            if (artist.isNotBlank()) {
                // The separator appears only after a song title, so an artist-only invite with
                // artist " A " yields just "A".
                if (isNotEmpty()) append(" · ")
                append(artist.trim())
            }
        }

    companion object {
        const val PENDING = "pending"
        const val ACCEPTED = "accepted"
        const val DECLINED = "declined"
    }
}
