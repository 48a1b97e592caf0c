package com.ixlavio.cleos.glass

/**
 * One blob of a joined glass mass: center, size, corner [radius] and [merge] amount.
 */
internal data class GlassBlob(
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
    val radius: Float,
    val merge: Float,
)
