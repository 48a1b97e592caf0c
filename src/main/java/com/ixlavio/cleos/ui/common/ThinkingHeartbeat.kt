/*
 * Draws a 24-unit heart outline with an ECG line inside it, scaled to the canvas, as an indicator
 * that Cleos is reasoning. An infinite transition drives a phase from 0 to 1 that is read only
 * inside the draw block. While animation is allowed, the phase stretches the ECG line vertically
 * and moves a fading trace segment along it; otherwise a static full-opacity line is drawn.
 */
package com.ixlavio.cleos.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.LocalPageShown
import kotlin.math.PI
import kotlin.math.sin

/** A compact ECG pulse that animates while Cleos is reasoning. */
@Composable
fun ThinkingHeartbeat(running: Boolean, modifier: Modifier = Modifier) {
    val ink = LocalGlassPalette.current.contentSecondary
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val animate = running && LocalPageShown.current &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        systemMotionEnabled()
    /* Only animate while visible, resumed and with system motion enabled;
       otherwise the progress stays fixed at zero. */
    val progress = if (animate) {
        rememberInfiniteTransition(label = "thinking-heartbeat")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1_350, easing = LinearEasing)),
                label = "thinking-heartbeat-wave"
            )
    } else {
        // Wrapping the constant in a State lets the draw block read progress.value the same way in
        // both branches.
        rememberUpdatedState(0f)
    }

    // Coordinates are in a 24x24 box that the scale at the top of the draw block maps onto the
    // canvas size.
    val heartShape = remember {
        Path().apply {
            moveTo(3f, 9.5f)
            cubicTo(2.4f, 5.5f, 5f, 3f, 8.1f, 3f)
            cubicTo(9.8f, 3f, 11.2f, 3.8f, 12f, 5.1f)
            cubicTo(13.1f, 3.6f, 14.6f, 3f, 16.2f, 3f)
            cubicTo(20.6f, 3f, 22.6f, 6.5f, 21.3f, 10.7f)
            cubicTo(20f, 15f, 15.6f, 19f, 12f, 21f)
            cubicTo(9.1f, 19.3f, 6.2f, 17.1f, 4.4f, 14.7f)
        }
    }
    val ecgShape = remember {
        Path().apply {
            moveTo(2f, 12f); lineTo(6.5f, 12f); lineTo(9f, 8.5f)
            lineTo(12f, 15f); lineTo(14.3f, 11.5f); lineTo(17.2f, 11.5f)
        }
    }
    // The measure is built once over the open ECG path (about 23 units long) and gives the length
    // and sub-segments used for the moving trace.
    val ecgMeasure = remember { PathMeasure().apply { setPath(ecgShape, false) } }
    // A single reusable Path is reset before each frame's segment is written into it, so no path
    // is allocated per frame.
    val ecgSegment = remember { Path() }

    Canvas(modifier.semantics {
        contentDescription = if (running) {
            "正在思考"
        } else {
            "思考过程"
        }
    }) {
        // Reading the phase here means each animation frame redraws without recomposing.
        val phase = progress.value
        val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)

        scale(size.width / 24f, size.height / 24f, Offset.Zero) {
        drawPath(heartShape, ink, style = stroke)

        // Vertical stretch ranges from 0.86 to 1.14 about y = 12, e.g. phase 0.25 gives 1.14 and
        // phase 0.75 gives 0.86.
        val pulse = if (animate) 1f + sin(2 * PI * phase).toFloat() * 0.14f else 1f
        scale(1f, pulse, Offset(0f, 12f)) {
            drawPath(ecgShape, ink.copy(alpha = if (animate) 0.55f else 1f), style = stroke)
            if (animate) {
                val head = phase * ecgMeasure.length
                ecgSegment.reset()
                // The trace covers the quarter of the length behind the head. At phase 0.1 the
                // start clamps to 0, and at phase 0.5 it spans roughly 5.8 to 11.5 units.
                ecgMeasure.getSegment(((phase - 0.25f) * ecgMeasure.length).coerceAtLeast(0f), head, ecgSegment, true)
                // The alpha is 0 at phase 0 and 1, peaking at 1 when the phase is 0.5.
                drawPath(
                    ecgSegment,
                    // Fade the trace in and out over each cycle.
                    ink.copy(alpha = kotlin.math.sin(phase * PI).toFloat().coerceIn(0f, 1f)),
                    style = stroke,
                )
            }
        }
        }
    }
}
