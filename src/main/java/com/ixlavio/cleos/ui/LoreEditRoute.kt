/*
 * Serializable value holding one Long id, encoded by kotlinx.serialization's generated serializer.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
data class LoreEditRoute(val id: Long)
