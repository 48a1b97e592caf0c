package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** Per-message audio metadata: the audio [file] and its length in [ms]. */
@Serializable
data class MessageAudio(
    val file: String,
    val ms: Long,
)
