package com.ixlavio.cleos.ui.chat

/**
 * Playback state and its callbacks passed together; file may be null.
 */
internal data class GroupPlayback(
    val file: String?,
    val play: (String) -> Unit,
    val stop: () -> Unit,
)
