package com.ixlavio.cleos.ui.chat

/**
 * Recording state with its callbacks; start returns a Boolean result.
 */
internal data class GroupRecording(
    val recording: Boolean,
    val ms: Long,
    val level: Float,
    val cancelling: Boolean,
    val start: () -> Boolean,
    val move: (Boolean) -> Unit,
    val end: (Boolean) -> Unit,
)
