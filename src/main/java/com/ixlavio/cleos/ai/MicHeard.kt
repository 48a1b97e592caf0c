/*
 * Pairs a TurnDetector.Heard result with a Long interval.
 */
package com.ixlavio.cleos.ai

class MicHeard(
    val interval: Long,
    val heard: TurnDetector.Heard,
)
