/*
 * Serializable value holding one file string, which is encoded and decoded through
 * kotlinx.serialization.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
data class ImageRoute(val file: String)
