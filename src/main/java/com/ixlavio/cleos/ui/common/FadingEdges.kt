package com.ixlavio.cleos.ui.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fades this content out at the top and the bottom edges. `top`/`bottom` are the
 * heights of the masked bands at each edge: the top band is transparent at the edge
 * and fades in over its last [fade] px, the bottom band fades out over its first
 * [bottomFade] px and stays transparent to the edge. An edge is skipped when its
 * band height is 0.
 *
 * Implemented by rendering into an offscreen layer and DstIn-masking with two
 * vertical-gradient bands.
 */
fun Modifier.fadingEdges(
    top: Dp,
    bottom: Dp,
    fade: Dp,
    bottomFade: Dp = fade,
): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // Content is drawn first so the DstIn rects mask it; the offscreen layer keeps the mask
        // off whatever is behind. Rows outside both bands stay opaque.
        drawContent()
        val fPx = fade.toPx()
        val bPx = bottomFade.toPx()
        val tPx = top.toPx()
        val botPx = bottom.toPx()
        // This guard also keeps tPx from being a zero divisor. With a 100 px band and a 56 px
        // fade, the transparent stop is 0.44. A fade longer than the band gives 0, so the whole
        // band fades.
        if (tPx > 0f) {
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Transparent,
                    ((tPx - fPx).coerceAtLeast(0f) / tPx) to Color.Transparent,
                    1f to Color.Black,
                    startY = 0f, endY = tPx,
                ),
                size = size.copy(height = tPx),
                blendMode = BlendMode.DstIn,
            )
        }
        // Same guard for the botPx divisor.
        if (botPx > 0f) {
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black,
                    // Fades out over the first bottomFade px of the band, clamped to the band.
                    (bPx / botPx).coerceAtMost(1f) to Color.Transparent,
                    1f to Color.Transparent,
                    startY = size.height - botPx, endY = size.height,
                ),
                topLeft = Offset(0f, size.height - botPx),
                size = size.copy(height = botPx),
                blendMode = BlendMode.DstIn,
            )
        }
    }

/** Applies [fadingEdges] with the top band extended by a fixed gap and a fixed
 *  56 dp top fade. */
fun Modifier.fadeUnderTopBar(top: Dp, bottom: Dp = 0.dp, bottomFade: Dp = 48.dp): Modifier {
    // For example, top 64 dp gives a 76 dp band: 20 dp transparent, then a 56 dp fade.
    val gap = 12.dp   // extra height added to the top band
    return fadingEdges(top + gap, bottom, 56.dp, bottomFade)
}
