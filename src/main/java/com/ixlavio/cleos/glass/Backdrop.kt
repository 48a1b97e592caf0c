package com.ixlavio.cleos.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Capture handle for the content "behind" a glass component.
 * Create with [rememberBackdrop], then use [backdropSource] to mark a content subtree
 * whose captured pixels are published through this handle.
 */
@Stable
class Backdrop internal constructor(
    /** True when the source is a *flat* scene. */
    val flat: Boolean = false,
) {
    // The layer published by the source node, and the source node's coordinates
    // (set in onGloballyPositioned).
    internal var layer: GraphicsLayer? = null
    /**
     * Assigned by the source node on every positioning pass and cleared together with the layer.
     * It is not snapshot state, so readers rely on a change in version to notice new coordinates.
     */
    internal var coordinates: LayoutCoordinates? = null

    /** Bumps whenever [layer] or [coordinates] change, so observers recompute. */
    internal var version by mutableIntStateOf(0)
}

/**
 * Remembers a [Backdrop]; a new one is created when [flat] changes.
 */
@Composable
fun rememberBackdrop(flat: Boolean = false): Backdrop = remember(flat) { Backdrop(flat) }

/**
 * Marks this content as the backdrop source published through [backdrop].
 *
 * The subtree is drawn normally (on screen), and is *also* captured into an isolated
 * graphics layer every frame.
 *
 * [behind] — when set, this source also records a composite layer that draws the layer
 * published by [behind] (shifted to this node's position) UNDER its own content, and
 * publishes that composite instead. [overscan] (dp) pads the capture past the node bounds
 * on every side.
 */
fun Modifier.backdropSource(
    backdrop: Backdrop,
    behind: Backdrop? = null,
    overscan: Dp = 0.dp,
): Modifier = this then BackdropSourceElement(backdrop, behind, overscan)
