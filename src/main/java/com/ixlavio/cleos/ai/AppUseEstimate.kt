package com.ixlavio.cleos.ai

/**
 * Durations use the same units as AppUseEvent.at.
 */
data class AppUseEstimate(
    val durations: Map<String, Long>,   // package -> time actually captured
    val incomplete: Boolean             // screen or activity state was unknown somewhere in the window
)
