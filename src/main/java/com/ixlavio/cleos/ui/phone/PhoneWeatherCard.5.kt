package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Draws the outlined hero icon for the given weather key; the animation states are read while drawing.
private fun DrawScope.drawHeroIcon(
    key: String,
    floatPx: Float,
    sunSpin: State<Float>,
    cloudFloat: State<Float>,
    dropPhase: State<Float>,
    boltFlicker: State<Float>,
) {
    val w = size.width
    val h = size.height
    val stroke = 2.6.dp.toPx()
    when (key) {
        "sun" -> {
            val c = Offset(w * 0.5f, h * 0.5f)
            val r = w * 0.19f
            drawCircle(WxMotionTokens.sunColor, radius = r, center = c, style = Stroke(width = stroke))
            // sunSpin is read in degrees and turns the rays about the center, while the disc stays
            // fixed.
            rotate(sunSpin.value, pivot = c) {
                repeat(8) { i ->
                    val ang = i * 45.0 * Math.PI / 180.0
                    // Rays start at 1.48r and end at 1.98r, leaving a gap from the disc; with r =
                    // 0.19w they reach about 0.38w from the center.
                    val start = Offset(
                        c.x + (r * 1.48f * kotlin.math.cos(ang)).toFloat(),
                        c.y + (r * 1.48f * kotlin.math.sin(ang)).toFloat(),
                    )
                    val end = Offset(
                        c.x + (r * 1.98f * kotlin.math.cos(ang)).toFloat(),
                        c.y + (r * 1.98f * kotlin.math.sin(ang)).toFloat(),
                    )
                    drawLine(WxMotionTokens.sunColor, start, end, strokeWidth = stroke, cap = StrokeCap.Round)
                }
            }
        }
        "bolt" -> {
            // The flicker value is clamped because alpha must stay within 0 to 1.
            val flashColor = WxMotionTokens.sunColor.copy(alpha = boltFlicker.value.coerceIn(0f, 1f))
            // The outline thins to 97% while the flicker is below 0.8.
            val flashServo = if (boltFlicker.value < 0.8f) 0.97f else 1f
            val path = Path().apply {
                moveTo(w * 0.54f, h * 0.14f)
                lineTo(w * 0.28f, h * 0.54f)
                lineTo(w * 0.49f, h * 0.54f)
                lineTo(w * 0.44f, h * 0.86f)
                lineTo(w * 0.72f, h * 0.44f)
                lineTo(w * 0.51f, h * 0.44f)
                close()
            }
            val c = Offset(w * 0.5f, h * 0.5f)
            rotate(0f, pivot = c) {
                drawPath(
                    path,
                    color = flashColor,
                    style = Stroke(
                        width = stroke * flashServo,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
        "rain" -> {
            val lift = cloudFloat.value * floatPx
            // The rain cloud sits 3dp higher than the plain cloud to leave room for the drops.
            drawOutlineCloud(w, h, lift - 3.dp.toPx(), stroke, Color.White)
            val xs = listOf(0.35f, 0.5f, 0.65f)
            val phases = listOf(0f, 0.35f, 0.7f)
            xs.forEachIndexed { i, x ->
                val t = (dropPhase.value + phases[i]) % 1f
                // Each drop's alpha rises over the first 30% of its cycle and fades over the
                // remaining 70%, so t=0.15 and t=0.65 both give 0.5.
                val al = if (t < 0.3f) t / 0.3f else 1f - ((t - 0.3f) / 0.7f)
                // A drop falls 10dp over one cycle, starting below the cloud's base.
                val y = h * 0.72f + 10.dp.toPx() * t
                drawLine(
                    Color.White.copy(alpha = al.coerceIn(0f, 1f)),
                    Offset(w * x, y),
                    Offset(w * x, y + 6.dp.toPx()),
                    strokeWidth = 2.4.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        "cloud" -> {
            val lift = cloudFloat.value * floatPx
            drawOutlineCloud(w, h, lift, stroke, Color.White)
        }
        else -> {
            // unknown keys draw nothing
        }
    }
}

private fun DrawScope.drawOutlineCloud(w: Float, h: Float, dy: Float, stroke: Float, c: Color) {
    // dy shifts the whole outline vertically; the base sits 0.18h below cy.
    val cy = h * 0.5f + dy
    val path = Path().apply {
        moveTo(w * 0.28f, cy + h * 0.18f)
        cubicTo(w * 0.12f, cy + h * 0.18f, w * 0.12f, cy - h * 0.04f, w * 0.27f, cy - h * 0.05f)
        cubicTo(w * 0.30f, cy - h * 0.25f, w * 0.62f, cy - h * 0.26f, w * 0.67f, cy - h * 0.06f)
        cubicTo(w * 0.84f, cy - h * 0.05f, w * 0.86f, cy + h * 0.18f, w * 0.70f, cy + h * 0.18f)
        close()
    }
    drawPath(
        path,
        color = c,
        style = Stroke(
            width = stroke,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

// Day label that dims and blurs out, swaps its text, then fades back in whenever dayLabel changes.
@Composable
private fun WxMorphDayText(
    dayLabel: String,
    modifier: Modifier = Modifier,
) {
    var displayed by remember { mutableStateOf(dayLabel) }
    var animating by remember { mutableStateOf(false) }
    LaunchedEffect(dayLabel) {
        // If dayLabel returns to the shown text while a fade is running, the restarted effect
        // takes the else branch and clears animating left set by the cancelled run.
        if (dayLabel != displayed) {
            animating = true
            delay(90L)
            // The swap happens after the 90ms fade-out has finished, so the text changes while
            // dimmed and blurred.
            displayed = dayLabel
            delay(90L)
            animating = false
        } else {
            animating = false
        }
    }
    val alpha by animateFloatAsState(
        targetValue = if (animating) 0.25f else 1f,
        animationSpec = tween(
            90,
            0,
            WxMotionTokens.textMorphEase,
        ),
        label = "dayMorphAlpha",
    )
    val blurPx by animateDpAsState(
        targetValue = if (animating) WxMotionTokens.textMorphBlur else 0.dp,
        animationSpec = tween(
            90,
            0,
            WxMotionTokens.textMorphEase,
        ),
        label = "dayMorphBlur",
    )
    Text(
        text = displayed,
        modifier = modifier
            .animateContentSize(tween(240, 0, WxMotionTokens.textMorphEase))
            .alpha(alpha)
            .then(if (blurPx > 0.1.dp) Modifier.blur(blurPx) else Modifier),
        color = WxMotionTokens.mutedText,
        fontSize = 11.5.sp,
        lineHeight = 15.sp,
    )
}
