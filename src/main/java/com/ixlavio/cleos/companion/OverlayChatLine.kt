/*
 * Immutable chat line: speaker, text and whether the user wrote it.
 */
package com.ixlavio.cleos.companion

data class OverlayChatLine(
    val speaker: String,
    val text: String,
    val isUser: Boolean,
)
