package com.ixlavio.cleos.companion

/** The in-app island shown instead of the overlay while the app is in front. */
data class EyeBannerState(
    val message: String?,
    val taName: String,
    val label: String,
    val closed: Boolean,
)
