package com.ixlavio.cleos.ai

/** A process-exit reason read from system history (pure data). */
data class WakeProcessExit(val at: Long, val reason: Int)
