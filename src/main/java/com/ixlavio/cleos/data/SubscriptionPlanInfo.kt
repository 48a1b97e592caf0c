/*
 * Serializable plan snapshot; missing fields decode to defaults, which describe an inactive plan
 * with zero expiry and zero quota.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPlanInfo(
    val id: String = "",
    val name: String = "未订阅",
    val active: Boolean = false,
    val expireAt: Long = 0L,
    val remainQuotaUsd: Double = 0.0,
)
