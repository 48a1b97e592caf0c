package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Draws the layered sky backdrop: each condition layer (clear glows, clouds, rain mist, storm and
// lightning flash) fades in with its own alpha and drifts with the shared drift animations.
// The states are read here, at draw time.
private fun DrawScope.drawWxSkyBackdrop(
    raindrops: List<Triple<Float, Float, Dp>>,
    drift: State<Float>,
    driftCool: State<Float>,
    clearAlpha: State<Float>,
    cloudyAlpha: State<Float>,
    rainAlpha: State<Float>,
    rainPhase: State<Float>,
    stormAlpha: State<Float>,
    flashAlpha: State<Float>,
) {
    val w = size.width
    val h = size.height
    // dy is always -0.6 × dx, so as drift grows a glow moves right and up along one diagonal;
    // driftCool moves the cool layers the same way but on its own timing.
    val dx = drift.value * WxMotionTokens.driftDistance.toPx()
    val dy = drift.value * -0.6f * WxMotionTokens.driftDistance.toPx()
    val cdx = driftCool.value * WxMotionTokens.driftDistance.toPx()
    val cdy = driftCool.value * -0.6f * WxMotionTokens.driftDistance.toPx()

    // Clear -------------------------------------------------------------
    if (clearAlpha.value > 0.01f) {
        drawRect(Brush.verticalGradient(0f to Color(0xFF1F6FD1), 0.55f to Color(0xFF2F7FDB), 1f to Color(0xFF3B8AE0)),
            alpha = clearAlpha.value)
        // The brush and the circle share centre and radius so the gradient fills the circle
        // exactly; change them together. This centre lies past the bottom-right corner, so only
        // part of the glow shows.
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFFFFC878).copy(alpha = clearAlpha.value * 0.34f), 0.65f to Color.Transparent,
                center = Offset(w + 10.dp.toPx() + dx, h + 10.dp.toPx() + dy),
                radius = 120.dp.toPx() * (1f + drift.value * 0.08f),
            ),
            radius = 120.dp.toPx() * (1f + drift.value * 0.08f),
            center = Offset(w + 10.dp.toPx() + dx, h + 10.dp.toPx() + dy),
        )
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFF6EBEFF).copy(alpha = clearAlpha.value * 0.32f), 0.68f to Color.Transparent,
                center = Offset(10.dp.toPx() + cdx, 70.dp.toPx() + cdy),
                radius = 140.dp.toPx() * (1f + driftCool.value * 0.08f),
            ),
            radius = 140.dp.toPx() * (1f + driftCool.value * 0.08f),
            center = Offset(10.dp.toPx() + cdx, 70.dp.toPx() + cdy),
        )
    }

    // Cloudy ------------------------------------------------------------
    if (cloudyAlpha.value > 0.01f) {
        drawRect(Brush.verticalGradient(listOf(Color(0xFF4E6A85), Color(0xFF7A91A8))),
            alpha = cloudyAlpha.value)
        drawCircle(
            Brush.radialGradient(
                0f to Color.White.copy(alpha = cloudyAlpha.value * 0.20f), 0.68f to Color.Transparent,
                center = Offset(w * 0.25f + dx, h * 0.56f + dy),
                radius = 150.dp.toPx(),
            ),
            radius = 150.dp.toPx(),
            center = Offset(w * 0.25f + dx, h * 0.56f + dy),
        )
        drawCircle(
            Brush.radialGradient(
                0f to Color.White.copy(alpha = cloudyAlpha.value * 0.16f), 0.68f to Color.Transparent,
                center = Offset(w * 0.85f + cdx, h * 0.72f + cdy),
                radius = 120.dp.toPx(),
            ),
            radius = 120.dp.toPx(),
            center = Offset(w * 0.85f + cdx, h * 0.72f + cdy),
        )
    }

    // Rain ---------------------------------------------------------------
    if (rainAlpha.value > 0.01f) {
        drawRect(Brush.verticalGradient(listOf(Color(0xFF3F5266), Color(0xFF5F7388))),
            alpha = rainAlpha.value)
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFFAAC8E6).copy(alpha = rainAlpha.value * 0.22f), 0.68f to Color.Transparent,
                center = Offset(w * 0.30f + dx, h * 0.82f + dy),
                radius = 160.dp.toPx(),
            ),
            radius = 160.dp.toPx(),
            center = Offset(w * 0.30f + dx, h * 0.82f + dy),
        )
        drawRainStreaks(raindrops, rainPhase.value, rainAlpha.value, w, h)
    }

    // Storm --------------------------------------------------------------
    if (stormAlpha.value > 0.01f) {
        drawRect(Brush.verticalGradient(listOf(Color(0xFF323B47), Color(0xFF56616E))),
            alpha = stormAlpha.value)
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFF8CA0BE).copy(alpha = stormAlpha.value * 0.20f), 0.68f to Color.Transparent,
                center = Offset(w * 0.80f + dx, h * 0.28f + dy),
                radius = 150.dp.toPx(),
            ),
            radius = 150.dp.toPx(),
            center = Offset(w * 0.80f + dx, h * 0.28f + dy),
        )
        // Storm reuses the rain drops and phase, faded by stormAlpha instead of rainAlpha.
        drawRainStreaks(raindrops, rainPhase.value, stormAlpha.value, w, h)
        // The flash alpha is multiplied by stormAlpha, so lightning fades out along with the storm
        // layer.
        if (flashAlpha.value > 0.005f) {
            drawCircle(
                Brush.radialGradient(
                    0f to Color.White.copy(alpha = stormAlpha.value * flashAlpha.value), 0.7f to Color.Transparent,
                    center = Offset(w * 0.70f, 0f),
                    radius = w * 0.85f,
                ),
                radius = w * 0.85f,
                center = Offset(w * 0.70f, 0f),
            )
        }
    }
}

private fun DrawScope.drawRainStreaks(
    drops: List<Triple<Float, Float, Dp>>,
    phase: Float,
    alpha: Float,
    w: Float,
    h: Float,
) {
    val strokeW = 1.5.dp.toPx()
    val slant = -32.dp.toPx()       // streaks shift left as they fall
    // Drops start 20dp above the top and travel h + 40dp, so at local = 1 the head sits 20dp below
    // the bottom edge.
    val travel = h + 40.dp.toPx()
    for ((xFrac, dropPhase, lenDp) in drops) {
        // Kotlin's % keeps the dividend's sign, so local stays in [0, 1) only while phase +
        // dropPhase is non-negative; e.g. 0.7 + 0.5 wraps to 0.2, giving each drop its own offset
        // in the shared cycle.
        val local = ((phase + dropPhase) % 1f)
        val x0 = w * xFrac + slant * local
        val y0 = -20.dp.toPx() + travel * local
        val len = lenDp.toPx()
        // The brush runs transparent at y0 to brightest at y0 + len, so each streak fades toward
        // its tail; the end point is pulled left by 0.14 × len to tilt the streak with the slant.
        drawLine(
            Brush.verticalGradient(
                listOf(Color.Transparent, Color.White.copy(alpha = alpha * 0.42f)),
                startY = y0, endY = y0 + len,
            ),
            start = Offset(x0, y0),
            end = Offset(x0 - len * 0.14f, y0 + len),
            strokeWidth = strokeW,
            cap = StrokeCap.Round,
        )
    }
}
