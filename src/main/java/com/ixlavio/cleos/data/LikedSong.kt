/*
 * Serializable liked-song record; every field except title defaults to empty or zero.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class LikedSong(
    val title: String,
    val artist: String = "",
    val album: String = "",
    val likedAt: Long = 0L,
    val note: String = ""
)
