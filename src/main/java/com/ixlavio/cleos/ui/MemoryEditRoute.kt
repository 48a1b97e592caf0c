/*
 * Serializable value carrying one Long id as its only encoded field.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
data class MemoryEditRoute(val id: Long)
