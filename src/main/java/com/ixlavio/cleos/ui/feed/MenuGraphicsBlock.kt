/*
 * Animates the menu from menuProgress: at 0 it is at 72% width and 92% height, shifted by slidePx
 * and transparent; at 1 it is full size, in place and opaque.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class MenuGraphicsBlock(
    private val slidePx: Float,
    private val menuProgress: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The pivot is the right edge, vertically centred, so the menu grows out of its right
        // side.
        graphicsLayer.transformOrigin = TransformOrigin(1f, 0.5f)
        graphicsLayer.scaleX = 0.72f + menuProgress.value * 0.28f
        graphicsLayer.scaleY = 0.92f + menuProgress.value * 0.08f
        graphicsLayer.translationX = (1f - menuProgress.value) * slidePx
        // Only alpha is clamped; a progress of 1.1 still gives scaleX 0.72 + 1.1 × 0.28 = 1.028.
        graphicsLayer.alpha = menuProgress.value.coerceIn(0f, 1f)
    }
}
