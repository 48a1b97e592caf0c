package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun WxMiniTabIcon(iconKey: String, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val strokeW = 1.4.dp.toPx()
        // Any key other than "cloud", "sun" or "rain", including an empty one, falls through to
        // the closed path in the last branch.
        when (iconKey) {
            "cloud" -> drawOutlineCloud(w, h, 0f, strokeW, tint)
            "sun" -> {
                val c = Offset(w * 0.5f, h * 0.5f)
                // Radius follows width only. Rays reach 1.95r, about 0.41w from the centre, so
                // they stay inside when the canvas is at least as tall as it is wide.
                val r = w * 0.21f
                drawCircle(tint, r, c, style = Stroke(width = strokeW))
                repeat(8) { i ->
                    val a = (i * 45.0) * PI / 180.0
                    // Rays start at 1.45r, leaving a gap between them and the circle outline.
                    val p1 = Offset(c.x + (r * 1.45f * cos(a)).toFloat(), c.y + (r * 1.45f * sin(a)).toFloat())
                    val p2 = Offset(c.x + (r * 1.95f * cos(a)).toFloat(), c.y + (r * 1.95f * sin(a)).toFloat())
                    drawLine(tint, p1, p2, strokeWidth = strokeW, cap = StrokeCap.Round)
                }
            }
            "rain" -> {
                drawOutlineCloud(w, h, -1.dp.toPx(), strokeW, tint)
                listOf(0.36f, 0.5f, 0.64f).forEach { x ->
                    drawLine(tint, Offset(w * x, h * 0.72f), Offset(w * x, h * 0.9f), strokeWidth = 1.3.dp.toPx(), cap = StrokeCap.Round)
                }
            }
            else -> {
                val p = Path().apply {
                    moveTo(w * 0.54f, h * 0.14f); lineTo(w * 0.28f, h * 0.54f); lineTo(w * 0.49f, h * 0.54f)
                    lineTo(w * 0.44f, h * 0.86f); lineTo(w * 0.72f, h * 0.44f); lineTo(w * 0.51f, h * 0.44f); close()
                }
                drawPath(p, tint, style = Stroke(strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}
