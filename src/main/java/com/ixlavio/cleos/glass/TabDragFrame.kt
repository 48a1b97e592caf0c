/*
 * Immutable snapshot of a position along the tab row and its velocity.
 */
package com.ixlavio.cleos.glass

internal data class TabDragFrame(
    val position: Float,
    val velocity: Float,
)
