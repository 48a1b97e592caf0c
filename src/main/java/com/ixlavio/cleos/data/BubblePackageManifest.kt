/*
 * Holds one bubble preset with format and version fields, serializable through
 * kotlinx.serialization.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class BubblePackageManifest(
    val format: String,
    val version: Int,
    val preset: BubblePreset
)
