package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** Tokens used by one step. [cached] and [reasoning] are null when the step reported none. */
@Serializable
data class UsageStep(val prompt: Long = 0, val completion: Long = 0, val cached: Long? = null, val reasoning: Long? = null)
