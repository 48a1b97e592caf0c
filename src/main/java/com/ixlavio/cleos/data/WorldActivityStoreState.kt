/*
 * Serializable activity store snapshot holding the next sequence number (starting at 1), an event
 * list, and a seenByTa map of Long values.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
internal data class WorldActivityStoreState(
  val nextSeq: Long = 1L,
  val events: List<WorldActivityEvent> = emptyList(),
  val seenByTa: Map<String, Long> = emptyMap(),
)
