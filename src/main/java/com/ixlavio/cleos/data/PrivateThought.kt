package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** A note TA keeps to itself on its phone: when it was written, the text, when it last changed. */
@Serializable
data class PrivateThought(
    val at: Long,
    val content: String,
    val updatedAt: Long = at,
)
