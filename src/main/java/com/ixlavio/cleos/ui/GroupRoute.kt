/*
 * Serializable value holding one Long id; kotlinx.serialization generates its encoder and decoder.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
data class GroupRoute(val id: Long)
