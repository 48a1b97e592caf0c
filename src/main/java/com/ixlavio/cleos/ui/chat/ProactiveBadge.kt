/*
 * Pairs a ProactiveSlot with a caption string in one immutable value.
 */
package com.ixlavio.cleos.ui.chat

data class ProactiveBadge(
    val slot: ProactiveSlot,
    val caption: String,
)
