/*
 * Serializable singleton with no properties, so its encoded form has no fields.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
object MemoryRoute
