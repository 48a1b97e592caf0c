package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * When stateJson or heightDp are missing, decoding uses their defaults.
 */
@Serializable
data class InteractiveCard(
    val id: String,
    val title: String,
    val html: String,
    val stateJson: String = "{}",
    val heightDp: Int = 240,
)
