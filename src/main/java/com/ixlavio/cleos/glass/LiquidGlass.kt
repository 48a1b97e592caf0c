package com.ixlavio.cleos.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The wallpaper layer glass surfaces refract; the theme provides it, null where there is none. */
val LocalWallpaperBackdrop = staticCompositionLocalOf<Backdrop?> { null }

/** How far the wallpaper is drawn past the screen on every side, so refraction at the edges has pixels. */
val wallpaperOverscan: Dp = 24.dp

/** Lays this element out larger by [overscan] on every side, centred on its own bounds. */
fun Modifier.overscan(overscan: Dp): Modifier = layout { measurable, constraints ->
    val pad = overscan.roundToPx()
    val placeable = measurable.measure(
        Constraints.fixed(
            (constraints.maxWidth + pad * 2).coerceAtLeast(0),
            (constraints.maxHeight + pad * 2).coerceAtLeast(0),
        ),
    )
    layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(-pad, -pad) }
}

/** The minimum height of the chat and call composers, and the size of their round buttons. */
val composerHeight: Dp = 48.dp

/**
 * Motion shared by a glass body and what drives it: the blob the tab bar lens leaves behind, and
 * the press engagement [glassPress] animates.
 */
class GlassMotion {
    internal var blob: GlassBlob? by mutableStateOf(null)
    internal val held = Animatable(0f)
}

/**
 * A glass body behind this element: the [backdrop] layer blurred by the style's blur, under the
 * style's tint, with a rim and a shadow, in [shape]. A [motion] adds its trailing blob and grows
 * the body while pressed.
 */
fun Modifier.liquidGlass(
    backdrop: Backdrop?,
    style: GlassStyle,
    shape: GlassShape,
    motion: GlassMotion? = null,
): Modifier {
    val outline = shape.toShape()
    val pressed = if (motion == null) this else graphicsLayer {
        val grow = 1f + .04f * motion.held.value
        scaleX = grow
        scaleY = grow
    }
    return pressed
        .shadow(
            elevation = if (style.shadowAlpha > 0f) style.shadowRadius / 3 else 0.dp,
            shape = outline,
            clip = false,
            ambientColor = Color.Black.copy(alpha = style.shadowAlpha),
            spotColor = Color.Black.copy(alpha = style.shadowAlpha),
        )
        .then(LiquidGlassElement(backdrop, style, outline, motion))
}

/** Press feedback: grows the glass body of [motion] while a finger is down. */
fun Modifier.glassPress(motion: GlassMotion, enabled: Boolean): Modifier =
    if (!enabled) this else pointerInput(motion) {
        coroutineScope {
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                launch { pressIn(motion.held) }
                waitForUpOrCancellation()
                launch { pressOut(motion.held) }
            }
        }
    }

/** The glass capsule of the chat and call composers. */
@Composable
fun Modifier.composerGlass(backdrop: Backdrop?): Modifier =
    liquidGlass(backdrop, LocalGlassPalette.current.input, GlassShape.Rounded(composerHeight / 2))

private data class LiquidGlassElement(
    val backdrop: Backdrop?,
    val style: GlassStyle,
    val shape: Shape,
    val motion: GlassMotion?,
) : ModifierNodeElement<LiquidGlassNode>() {
    override fun create() = LiquidGlassNode(backdrop, style, shape, motion)
    override fun update(node: LiquidGlassNode) {
        node.backdrop = backdrop
        node.style = style
        node.shape = shape
        node.motion = motion
    }
}

private class LiquidGlassNode(
    var backdrop: Backdrop?,
    var style: GlassStyle,
    var shape: Shape,
    var motion: GlassMotion?,
) : Modifier.Node(), DrawModifierNode {
    private var blurred: GraphicsLayer? = null

    override fun onAttach() {
        blurred = requireGraphicsContext().createGraphicsLayer()
    }

    override fun onDetach() {
        blurred?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
        blurred = null
    }

    override fun ContentDrawScope.draw() {
        val outline = shape.createOutline(size, layoutDirection, this)
        motion?.blob?.let { b ->
            drawRoundRect(
                color = style.tint,
                topLeft = Offset(b.centerX - b.width / 2f, b.centerY - b.height / 2f),
                size = Size(b.width, b.height),
                cornerRadius = CornerRadius(b.radius),
            )
        }
        clipPath(Path().apply { addOutline(outline) }) {
            val source = backdrop
            source?.version
            val layer = source?.layer
            val coords = source?.coordinates
            val target = blurred
            if (layer != null && coords != null && target != null) {
                backdropOffset(coords, requireLayoutCoordinates())?.let { o ->
                    val radius = style.blur.toPx()
                    target.renderEffect = if (radius > 0f) BlurEffect(radius, radius) else null
                    target.record(IntSize(size.width.toInt(), size.height.toInt())) {
                        drawContext.transform.translate(-o.x, -o.y)
                        drawLayer(layer)
                    }
                    drawLayer(target)
                }
            }
            drawOutline(outline, style.tint)
        }
        if (style.highlight > 0f) {
            drawOutline(outline, Color.White.copy(alpha = style.highlight), style = Stroke(style.rimWidth.toPx()))
        }
        drawContent()
    }
}
