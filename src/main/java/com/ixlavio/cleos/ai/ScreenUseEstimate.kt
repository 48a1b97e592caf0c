/*
 * Counted milliseconds, plus whether any span had an unknown screen or lock state.
 */
package com.ixlavio.cleos.ai

data class ScreenUseEstimate(
    val millis: Long,
    val incomplete: Boolean,
)
