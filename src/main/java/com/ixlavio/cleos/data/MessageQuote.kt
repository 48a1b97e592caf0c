package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * One quoted-parent reference embedded in a message.
 */
@Serializable
data class MessageQuote(
    /** Id of the quoted message. */
    val id: Long,
    /** Role of the quoted message's author. */
    val role: String,
    /** Quoted message's text. */
    val text: String,
    /** Whether the quoted parent came from an album; defaults to false. */
    val fromAlbum: Boolean = false,
)
