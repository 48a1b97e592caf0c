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

/** A card TA keeps pinned on its phone's home screen: an interactive card with its own saved state. */
typealias PinnedCard = InteractiveCard
