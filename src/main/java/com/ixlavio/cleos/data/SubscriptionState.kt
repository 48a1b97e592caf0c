/*
 * Serializable subscription session record whose field defaults describe a signed-out state.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionState(
    val hubUrl: String = "https://service.example",
    val token: String = "",
    val deviceId: String = "",
    val managedMode: Boolean = true,
    val bootstrap: SubscriptionBootstrap? = null,
    val lastSyncedAt: Long = 0
) {
    /**
     * A whitespace-only token counts as absent, and both the token and the bootstrap must be
     * present.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank() && bootstrap != null
}
