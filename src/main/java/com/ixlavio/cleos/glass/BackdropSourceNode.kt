package com.ixlavio.cleos.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

internal class BackdropSourceNode(
    private var backdrop: Backdrop,
    private var behind: Backdrop?,
    private var overscan: Dp,
) : Modifier.Node(),
    DrawModifierNode,
    GlobalPositionAwareModifierNode {

    // Our own capture layer: the subtree draws into it and it is re-drawn onto the
    // screen canvas.
    private var content: GraphicsLayer? = null

    // Composite layer, used only when a `behind` source is linked: the behind source's
    // layer drawn UNDER our content.
    private var composite: GraphicsLayer? = null

    /**
     * Never equal to a real root position, so the next positioning pass always bumps the version.
     */
    private var lastPosition: Offset = Offset.Unspecified

    // The layer this source publishes.
    private val published: GraphicsLayer? get() = if (behind != null) composite else content

    override fun onAttach() {
        val ctx = requireGraphicsContext()
        content = ctx.createGraphicsLayer()
        // Created even without a behind source, so a later update that links one can publish it
        // without allocating.
        composite = ctx.createGraphicsLayer()
        publish()
    }

    override fun onDetach() {
        // This must run before the layers are released and nulled, because unpublish finds our
        // layers by identity.
        unpublish()
        val ctx = requireGraphicsContext()
        content?.let { ctx.releaseGraphicsLayer(it) }
        composite?.let { ctx.releaseGraphicsLayer(it) }
        content = null
        composite = null
        // After a reattach, the first positioning pass publishes a fresh version.
        lastPosition = Offset.Unspecified
    }

    private fun publish() {
        backdrop.layer = published
        backdrop.version++
    }

    private fun unpublish() {
        // Only clear OUR layers, so a backdrop re-pointed at another node isn't wiped.
        val ours = backdrop
        val l = ours.layer
        // Another node may have published into the same backdrop since, and its layer must stay.
        if (l != null && (l === content || l === composite)) {
            ours.layer = null
            ours.coordinates = null
            ours.version++
        }
    }

    fun update(newBackdrop: Backdrop, newBehind: Backdrop?, newOverscan: Dp) {
        val swapped = newBackdrop !== backdrop || newBehind !== behind
        // A non-null content means the node is attached. Clear the old handle before the fields
        // are reassigned.
        if (swapped && content != null) unpublish()
        backdrop = newBackdrop
        behind = newBehind
        overscan = newOverscan
        if (swapped && content != null) {
            // This also switches between content and composite when behind was added or removed.
            publish()
            lastPosition = Offset.Unspecified  // force the next positioning pass to bump the version
        }
        invalidateDraw()
    }

    override fun onMeasureResultChanged() = Unit

    // Publish coordinates eagerly and bump the version only when the node actually moved;
    // with a `behind` source linked, also redraw so the composite is recorded with the
    // new offset.
    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // Coordinates are refreshed on every pass, but observers are signalled only when the root
        // position changes.
        backdrop.coordinates = coordinates
        val p = coordinates.positionInRoot()
        if (p != lastPosition) {
            lastPosition = p
            backdrop.version++
            if (behind != null) invalidateDraw()
        }
    }

    override fun ContentDrawScope.draw() {
        val layer = content
        // Before attach or after detach there is no layer, so the content draws directly.
        if (layer == null) { drawContent(); return }

        // Record the subtree at the layout size rounded to px, padded by the overscan
        // on every side, with the layer's top-left shifted back by the pad.
        val pad = overscan.roundToPx()
        // For example, a 100.4×50.6 px node with an 8 px pad records 116×67.
        val recSize = IntSize(size.width.roundToInt() + pad * 2, size.height.roundToInt() + pad * 2)
        // The negative top-left puts the padded layer back over the node's own origin.
        layer.topLeft = IntOffset(-pad, -pad)

        // Record the content offset by the pad so it stays aligned with the node.
        layer.record(recSize) {
            val px = pad.toFloat()
            drawContext.transform.translate(px, px)
            // The finally block restores the canvas transform even if drawing the content throws.
            try { this@draw.drawContent() } finally { drawContext.transform.translate(-px, -px) }
        }

        val behindSrc = behind
        val comp = composite
        if (behindSrc != null && comp != null) {
            // Read the version so this draw is invalidated when the behind source changes.
            behindSrc.version
            val behindLayer = behindSrc.layer
            val behindCoords = behindSrc.coordinates
            comp.topLeft = IntOffset(-pad, -pad)
            comp.record(recSize) {
                val px = pad.toFloat()
                drawContext.transform.translate(px, px)
                try {
                    if (behindLayer != null && behindCoords != null && behindCoords.isAttached) {
                        // Shift the behind layer so the pixels at OUR position line up
                        // with our content; skipped when no valid offset is available.
                        backdropOffset(behindCoords, requireLayoutCoordinates())?.let { o ->
                            drawContext.transform.translate(-o.x, -o.y)
                            // The offset is our origin in the behind source's coords, so
                            // translating by its negative lines that point up with ours.
                            try { drawLayer(behindLayer) } finally { drawContext.transform.translate(o.x, o.y) }
                        }
                    }
                    // Our content is drawn last, so it sits on top of the behind source inside the
                    // composite.
                    drawLayer(layer)
                } finally { drawContext.transform.translate(-px, -px) }
            }
        }

        // Always render the content itself.
        drawLayer(layer)
    }
}
