package com.ixlavio.cleos.companion

/** One whitelisted, non-sensitive notification the companion saw. */
data class PerceivedNotification(
    val packageName: String,
    val appName: String,
    val title: String,
    val text: String,
    val postedAt: Long,
)
