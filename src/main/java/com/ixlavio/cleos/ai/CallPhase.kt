package com.ixlavio.cleos.ai

/** Where a live call is. */
enum class CallPhase { Ringing, Listening, Hearing, Thinking, Speaking, Ended }
