/*
 * Shows a dismissible glass panel that drops down below an anchor rectangle or, without one or
 * when space runs short, sits centered over a dimmed scrim. The scrim and the back gesture both
 * call onDismiss. A BoxWithConstraints inside the safe-drawing insets and a 12dp margin stores its
 * own root position in parentRoot. The anchor's pixel edges are turned into dp offsets relative to
 * that position, which decide the panel's offset, height cap and animation origin. parentRoot
 * starts at Offset.Zero and only becomes correct after the first layout pass, which triggers a
 * recomposition.
 */
package com.ixlavio.cleos.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

/**
 * anchor is compared with positionInRoot values, so it is treated as pixel coordinates in root
 * space; width and maxPanelHeight are upper limits that shrink to the space available.
 */
@Composable
fun GlassFloatingPanel(
    visible: Boolean,
    backdrop: Backdrop?,
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    anchor: Rect? = null,
    alignToEnd: Boolean = false,
    width: Dp = 204.dp,
    maxPanelHeight: Dp = 352.dp,
    contentPadding: PaddingValues = PaddingValues(7.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    val palette = LocalGlassPalette.current
    val density = LocalDensity.current
    val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
    // Written in onGloballyPositioned and read during composition, so a change in the container's
    // position re-places the panel on the next frame.
    var parentRoot by remember { mutableStateOf(Offset.Zero) }
    // The back press is intercepted only while the panel is shown, so it passes through once the
    // panel is hidden.
    BackHandler(enabled = visible, onBack = onDismiss)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // In anchored mode the scrim leaves composition as soon as visible turns false, so it does
        // not fade out. Centered mode keeps it composed so the dim can fade out.
        if (visible || anchor == null) {
            AnimatedVisibility(
                visible = visible,
                enter = fadeIn(tween(130)),
                exit = fadeOut(tween(150)),
            ) {
                // Outside taps dismiss the panel without a ripple. The enabled = visible flag
                // stops repeat dismissals while the scrim fades out. The scrim is black at 24%
                // alpha only in centered mode.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(if (anchor == null) Color.Black.copy(alpha = .24f) else Color.Transparent)
                        .clickable(
                            interactionSource = null,
                            indication = null,
                            enabled = visible,
                            onClickLabel = "关闭$title",
                            onClick = onDismiss,
                        ),
                )
            }
        }
        // The padding goes before onGloballyPositioned, so parentRoot is the inner top-left corner
        // and maxWidth/maxHeight are measured from that same corner.
        BoxWithConstraints(
            Modifier
                .matchParentSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(12.dp)
                .onGloballyPositioned { parentRoot = it.positionInRoot() },
        ) {
            // Keeps panelWidth no larger than maxWidth, so the clamp range for the horizontal
            // offset below is never empty.
            val panelWidth = width.coerceAtMost(maxWidth)
            // Panel grows from the anchor's left edge when this is true, otherwise from its right edge.
            val fromLeft = isLtr != alignToEnd
            // Example: anchor.bottom 300px, parentRoot.y 100px, density 2 gives 100dp, plus a 6dp
            // gap, for a top of 106dp. An anchor above the area is clamped to 0dp.
            val anchoredTop = anchor?.let {
                (with(density) { (it.bottom - parentRoot.y).toDp() }).coerceAtLeast(0.dp) + 6.dp
            }
            val anchoredAvailableHeight = anchoredTop?.let { maxHeight - it }
            // At least 116dp must remain below the anchor, otherwise the panel falls back to
            // centered. For example, maxHeight 600dp minus a 106dp top leaves 494dp, so it is
            // anchored.
            val anchored = anchoredTop != null && anchoredAvailableHeight!! >= 116.dp
            val panelOffsetY = if (anchored) anchoredTop!! else 0.dp
            // Anchored with 494dp left, the height is min(352, 494) = 352dp. Centered, the offset
            // is 0, so the whole maxHeight is available.
            val panelHeight = maxPanelHeight.coerceAtMost(maxHeight - panelOffsetY)
            val origin = if (anchored) {
                // The scale pivots 18% or 82% across the top edge, close to the side the panel
                // grows from.
                TransformOrigin(if (fromLeft) .18f else .82f, 0f)
            } else TransformOrigin.Center
            val placement = if (anchor != null && anchored) {
                val anchorEdge = if (fromLeft) anchor.left else anchor.right
                // Right-edge example: anchor.right 500px, parentRoot.x 24px, density 2 gives
                // 238dp, minus a 204dp width, for a 34dp offset. It is then clamped into [0,
                // maxWidth - panelWidth].
                val unclamped = with(density) { (anchorEdge - parentRoot.x).toDp() } - if (fromLeft) 0.dp else panelWidth
                // absoluteOffset ignores layout direction, which matches the left/right edge math
                // done above.
                Modifier.absoluteOffset(unclamped.coerceIn(0.dp, maxWidth - panelWidth), anchoredTop!!)
            } else {
                Modifier.align(Alignment.Center)
            }
            val panelShape = GlassShape.Rounded(24.dp)
            // A zero-size panel is never shown. The slide offsets are in pixels: entry starts up
            // to 12px above its final position (min(height, 72) / 6), and exit ends up to 10px
            // above.
            AnimatedVisibility(
                visible = visible && panelHeight > 0.dp && panelWidth > 0.dp,
                modifier = placement,
                enter = fadeIn(tween(130)) +
                    scaleIn(animationSpec = spring(dampingRatio = .68f, stiffness = 500f), initialScale = .91f, transformOrigin = origin) +
                    slideInVertically(spring(dampingRatio = .72f, stiffness = 500f)) { fullHeight ->
                        if (anchored) -fullHeight.coerceAtMost(72) / 6 else 0
                    },
                exit = fadeOut(tween(130)) +
                    scaleOut(animationSpec = tween(150), targetScale = .95f, transformOrigin = origin) +
                    slideOutVertically(tween(150)) { fullHeight -> if (anchored) -fullHeight.coerceAtMost(60) / 6 else 0 },
                label = title,
            ) {
                // The palette's card style is raised to at least 16dp blur and 0.60 tint alpha.
                // Higher palette values pass through unchanged.
                GlassSurface(
                    Modifier
                        .width(panelWidth)
                        .heightIn(max = panelHeight)
                        .semantics { paneTitle = title }
                        // Swallow taps so they don't fall through to the dismissing scrim.
                        .pointerInput(Unit) { detectTapGestures(onTap = {}) },
                    backdrop,
                    palette.card.copy(
                        blur = maxOf(palette.card.blur, 16.dp),
                        tint = palette.card.tint.copy(
                            alpha = maxOf(palette.card.tint.alpha, .60f),
                        ),
                    ),
                    panelShape,
                    contentPadding,
                    content = content,
                )
            }
        }
    }
}
