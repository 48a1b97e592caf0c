/*
 * Serializable vision model setting, disabled with a blank model name by default.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionVisionModel(
    val enabled: Boolean = false,
    val model: String = "",
)
