/*
 * Serializable chat model entry; a missing isDefault decodes as false.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionChatModel(
    val id: String,
    val label: String,
    val isDefault: Boolean = false,
)
