/*
 * Serializable value carrying one String id as its only encoded field.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
data class McpEditRoute(val id: String)
