package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * Subscription details for this account: email, plan, relay endpoint,
 * device API key and the available chat and vision models.
 */
@Serializable
data class SubscriptionBootstrap(
    val email: String = "",
    val plan: SubscriptionPlanInfo = SubscriptionPlanInfo(),

    /** Base URL of the relay this device talks to. */
    val relayBaseUrl: String = "",

    /** API key issued to the user for this device. */
    val userApiKey: String = "",

    val chatModels: List<SubscriptionChatModel> = emptyList(),
    val visionModel: SubscriptionVisionModel = SubscriptionVisionModel(),

    /** Max devices per account (default 2). */
    val maxDevices: Int = 2,
)
