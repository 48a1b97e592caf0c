/*
 * Serializable pair of thought text and a Long ms value, stored as JSON by MessageThoughts.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageThought(
    val text: String,
    val ms: Long,
)
