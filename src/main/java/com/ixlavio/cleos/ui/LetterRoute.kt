/*
 * Serializable value holding one Long id; data class equality compares that id.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
data class LetterRoute(val id: Long)
