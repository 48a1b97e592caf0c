/*
 * Serializable record pairing a numeric id with a fingerprint string.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemoryGrant(val id: Long, val fingerprint: String)
