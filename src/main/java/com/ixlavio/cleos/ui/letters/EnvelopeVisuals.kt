/*
 * Draws envelope and letter visuals in Compose from an EnvelopeSnapshot theme. envelopeTexture
 * adds a cached, tinted, center-cropped bitmap overlay for one decoration value only.
 * EnvelopeArtwork paints on one Canvas, in order, an optional raised paper sheet, the decoration
 * motif, the flap outline and the pocket creases, then places a round seal above them.
 * envelopeDecoration chooses a motif from the theme's decoration string, sizing most shapes from a
 * unit taken from the shorter side, and shares star as its polygon helper. letterPaper draws ruled
 * lines or a dot grid behind letter bodies.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.R
import com.ixlavio.cleos.data.EnvelopeSnapshot
import com.ixlavio.cleos.data.EnvelopeThemes

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Overlays the Frost Fiber texture, tinted with the envelope color; other themes are left unchanged. */
@Composable
fun Modifier.envelopeTexture(theme: EnvelopeSnapshot): Modifier {
    // Other themes return the receiver unchanged, so they load no bitmap and add no cache layer.
    if (theme.decoration != EnvelopeThemes.FROST_FIBER) return this
    val bitmap = ImageBitmap.imageResource(R.drawable.envelope_frost_fiber_v1)
    // The lambda is keyed on bitmap and theme, so it is rebuilt when either changes. drawWithCache
    // reruns its body when the draw size changes.
    val build = remember<CacheDrawScope.() -> DrawResult>(bitmap, theme) {
        {
            // Center-crop the texture so it covers the whole envelope.
            val scale = max(size.width / bitmap.width, size.height / bitmap.height).coerceAtLeast(0.001f)
            // w and h form the source rectangle in bitmap pixels. For a 300x150 draw over a
            // 600x600 bitmap, scale is max(0.5, 0.25) = 0.5, so w = 600, h = 300 and the source
            // offset is (0, 150). Clamping keeps the rectangle inside the bitmap, and a zero draw
            // size gives 1.
            val w = (size.width / scale).roundToInt().coerceIn(1, bitmap.width)
            val h = (size.height / scale).roundToInt().coerceIn(1, bitmap.height)
            // Modulate multiplies the texture's colors by the envelope color.
            val filter = ColorFilter.tint(Color(theme.envelope), BlendMode.Modulate)
            onDrawBehind {
                // A zero-width or zero-height layout draws nothing.
                if (size.width > 0f && size.height > 0f) {
                    drawImage(
                        image = bitmap,
                        srcOffset = IntOffset((bitmap.width - w) / 2, (bitmap.height - h) / 2),
                        srcSize = IntSize(w, h),
                        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                        alpha = 0.6f,
                        colorFilter = filter,
                    )
                }
            }
        }
    }
    return drawWithCache(build)
}

/**
 * The opened flag only swaps the seal mark for a check mark. The fold value sets both the height
 * of the raised sheet and the depth of the v-point crease.
 */
@Composable
fun EnvelopeArtwork(
    theme: EnvelopeSnapshot,
    opened: Boolean,
    modifier: Modifier = Modifier,
    /** 1 = closed (flap over pocket), 0 = open (flap lifted). */
    fold: Float = 1f,
    sealSize: Dp = 30.dp,
) {
    val ink = Color(theme.envelopeInk)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            // The sheet is painted first so that the decoration and flap draw over it, and at fold
            // 1 it is skipped. For fold 0.5 on a 200-pixel height, lift is 200 × 0.5 × 0.7 = 70, a
            // sheet 72% wide whose top edge is at y = 0.
            if (fold < 1f) {
                val lift = size.height * (1f - fold) * 0.7f
                drawRoundRect(
                    color = Color(theme.paper),
                    topLeft = Offset(size.width * 0.14f, 0f),
                    size = Size(size.width * 0.72f, lift),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                )
            }
            envelopeDecoration(theme, ink)
            val flap = Path().apply {
                moveTo(0f, 0f)
                // The match is on exact strings, and any other value falls back to the v-point.
                // For "rounded", the control point at 1.1 × height puts the curve's lowest point
                // at 0.55 × height.
                when (theme.flap) {
                    "rounded" -> quadraticTo(size.width * 0.5f, size.height * 1.1f, size.width, 0f)
                    "straight" -> {
                        lineTo(size.width * 0.22f, size.height * 0.48f)
                        lineTo(size.width * 0.78f, size.height * 0.48f)
                        lineTo(size.width, 0f)
                    }
                    else -> { // v-point: a crease that lifts as the flap opens
                        // The tip sits at 0.66 × height when closed (fold 1) and rises to 0.18 ×
                        // height when open (fold 0).
                        lineTo(size.width / 2f, size.height * (0.18f + 0.48f * fold))
                        lineTo(size.width, 0f)
                    }
                }
            }
            // The flap is only stroked, never filled, so the pocket and decoration show through.
            drawPath(flap, ink.copy(alpha = 0.20f), style = Stroke(1.dp.toPx()))
            // This line and the next run from the two bottom corners up to 46% of the height,
            // forming the pocket creases.
            drawLine(ink.copy(alpha = 0.12f), Offset(0f, size.height), Offset(size.width * 0.32f, size.height * 0.46f), strokeWidth = 1.dp.toPx())
            drawLine(ink.copy(alpha = 0.12f), Offset(size.width, size.height), Offset(size.width * 0.68f, size.height * 0.46f), strokeWidth = 1.dp.toPx())
        }
        // The seal is drawn after the Canvas, so it stays above all the artwork, centered.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(sealSize)
                .background(Color(theme.seal), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The text color is derived from the seal color through EnvelopeThemes.inkOn.
            Text(
                text = if (opened) "✓" else theme.sealMark,
                color = Color(EnvelopeThemes.inkOn(theme.seal)),
                fontSize = 12.sp,
                lineHeight = 14.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws the theme's decoration motif in a faint tint of the envelope ink, so
 * the artwork stays monochrome.
 */
private fun DrawScope.envelopeDecoration(theme: EnvelopeSnapshot, ink: Color) {
    val stroke = ink.copy(alpha = 0.18f)
    // On a 300x200 area, unit is 200 × 0.14 = 28 and the anchor (cx, cy) is (264, 48).
    val unit = min(size.width, size.height) * 0.14f
    val cx = size.width * 0.88f
    val cy = size.height * 0.24f
    // A decoration string that matches no branch draws no motif.
    when (theme.decoration) {
        "sun" -> {
            drawCircle(stroke, unit * 0.65f, Offset(cx, cy))
            // Ten rays are spaced 36° apart and run from 0.9 to 1.3 units out, clear of the
            // 0.65-unit disc.
            repeat(10) { i ->
                val a = i * PI / 5.0
                val r1 = unit * 0.9f
                val r2 = unit * 1.3f
                drawLine(stroke,
                    Offset(cx + cos(a).toFloat() * r1, cy + sin(a).toFloat() * r1),
                    Offset(cx + cos(a).toFloat() * r2, cy + sin(a).toFloat() * r2),
                    strokeWidth = 1.dp.toPx())
            }
        }
        "clouds" -> {
            // The oval spans from cx − 1.6u to cx + 1.4u, with its top edge at the anchor height,
            // and the circle overlaps its right part.
            drawOval(stroke, Offset(cx - unit * 1.6f, cy), Size(unit * 3f, unit))
            drawCircle(stroke, unit * 0.7f, Offset(cx, cy))
        }
        "leaves" -> {
            // The leaf is tilted −35° about the anchor, and the vein runs 0.6 unit past the oval's
            // bottom as a stem.
            rotate(-35f, pivot = Offset(cx, cy)) {
                drawOval(stroke, Offset(cx - unit * 0.5f, cy - unit), Size(unit, unit * 2f))
                drawLine(stroke, Offset(cx, cy - unit), Offset(cx, cy + unit * 1.6f), strokeWidth = 1.dp.toPx())
            }
        }
        "snow" -> {
            // Three full lines rotated by 0°, 60° and 120° make six arms. The barbs sit only on
            // each line's positive end, so three arms carry them.
            repeat(3) { i ->
                rotate(i * 60f, pivot = Offset(cx, cy)) {
                    drawLine(stroke, Offset(cx - unit, cy), Offset(cx + unit, cy), strokeWidth = 1.dp.toPx())
                    drawLine(stroke, Offset(cx + unit * 0.4f, cy - unit * 0.3f), Offset(cx + unit * 0.7f, cy), strokeWidth = 1.dp.toPx())
                    drawLine(stroke, Offset(cx + unit * 0.4f, cy + unit * 0.3f), Offset(cx + unit * 0.7f, cy), strokeWidth = 1.dp.toPx())
                }
            }
        }
        "aurora" -> {
            // Bands start at 58% of the width at heights 0.10, 0.24 and 0.38, and all end at the
            // right edge, 60% down. copy replaces the alpha, giving 0.10, 0.14 and 0.18.
            repeat(3) { i ->
                val band = Path().apply {
                    moveTo(size.width * 0.58f, size.height * (0.1f + i * 0.14f))
                    cubicTo(size.width * 0.7f, -unit, size.width * 0.76f, size.height, size.width, size.height * 0.6f)
                }
                drawPath(band, stroke.copy(alpha = 0.1f + i * 0.04f), style = Stroke(unit * 0.25f))
            }
        }
        "cherries" -> {
            // The two filled cherries sit 0.6 unit below the anchor, and their stems meet one unit
            // above it.
            drawCircle(stroke, unit * 0.5f, Offset(cx - unit * 0.6f, cy + unit * 0.6f))
            drawCircle(stroke, unit * 0.5f, Offset(cx + unit * 0.6f, cy + unit * 0.6f))
            drawLine(stroke, Offset(cx - unit * 0.6f, cy + unit * 0.6f), Offset(cx, cy - unit), strokeWidth = 1.dp.toPx())
            drawLine(stroke, Offset(cx + unit * 0.6f, cy + unit * 0.6f), Offset(cx, cy - unit), strokeWidth = 1.dp.toPx())
        }
        "stars" -> {
            // The first star is at the anchor; two smaller ones sit in the lower left and lower
            // right.
            star(stroke, cx, cy, unit)
            star(stroke, size.width * 0.12f, size.height * 0.7f, unit * 0.5f)
            star(stroke, size.width * 0.76f, size.height * 0.8f, unit * 0.4f)
        }
        "stamp" -> {
            // The rectangle is 1.8 by 2 units. The four lines to its left, 0.4 unit apart from cy
            // − 0.8u, end at cx − 1.4u, before the rectangle's edge.
            drawRect(stroke, Offset(cx - unit, cy - unit), Size(unit * 1.8f, unit * 2f), style = Stroke(1.dp.toPx()))
            repeat(4) { i ->
                val y = cy + unit * (-0.8f + i * 0.4f)
                drawLine(stroke, Offset(cx - unit * 2.9f, y), Offset(cx - unit * 1.4f, y), strokeWidth = 1.dp.toPx())
            }
        }
        "moon" -> {
            // Starting at 65° and sweeping 280° leaves an 80° gap on the right, where the small
            // star is placed.
            drawArc(stroke, startAngle = 65f, sweepAngle = 280f, useCenter = false,
                topLeft = Offset(cx - unit, cy - unit), size = Size(unit * 2f, unit * 2f),
                style = Stroke(unit * 0.3f))
            star(stroke, cx + unit * 1.4f, cy, unit * 0.4f)
        }
        "sakura" -> repeat(5) { i ->
            val a = i * 2 * PI / 5.0
            // Five circles of radius 0.5u are 72° apart at distance 0.65u, so neighbours overlap
            // into petals.
            drawCircle(stroke, unit * 0.5f, Offset(cx + cos(a).toFloat() * unit * 0.65f, cy + sin(a).toFloat() * unit * 0.65f))
        }
        "maple" -> {
            // Seven points instead of the default five.
            star(stroke, cx, cy, unit, points = 7)
            drawLine(stroke, Offset(cx, cy), Offset(cx + unit * 0.5f, cy + unit * 1.5f), strokeWidth = 1.dp.toPx())
        }
        "shells" -> repeat(4) { i ->
            val r = unit * (2f - i * 0.4f)
            // The radii shrink through 2, 1.6, 1.2 and 0.8 units as the top-left moves 0.2u inward
            // each time. Each arc is the upper half of its oval.
            drawArc(stroke, startAngle = 180f, sweepAngle = 180f, useCenter = false,
                topLeft = Offset(cx - unit + i * unit * 0.2f, cy - unit + i * unit * 0.2f),
                size = Size(r, r), style = Stroke(1.dp.toPx()))
        }
        "lace" -> repeat(12) { i ->
            val x = size.width * (i / 11f)
            // Dividing i by 11 spreads twelve rings from x = 0 to the full width, so the end rings
            // are centered on the edges.
            drawCircle(stroke, unit * 0.27f, Offset(x, size.height * 0.13f), style = Stroke(1.dp.toPx()))
        }
    }
}

/**
 * The path alternates outer radius r and inner radius 0.42r over 2 × points vertices, starting
 * straight up at −π/2. With five points, vertices fall every 36°. The closed path is filled.
 */
private fun DrawScope.star(color: Color, cx: Float, cy: Float, r: Float, points: Int = 5) {
    val path = Path()
    repeat(points * 2) { i ->
        val a = i * PI / points - PI / 2.0
        val rr = if (i % 2 == 0) r else r * 0.42f
        val x = cx + cos(a).toFloat() * rr
        val y = cy + sin(a).toFloat() * rr
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

/** A modifier overlaying the theme's faint paper pattern on letter bodies. */
fun Modifier.letterPaper(theme: EnvelopeSnapshot): Modifier = drawBehind {
    // The theme is read inside drawBehind, at draw time. Pattern strings other than "lined" and
    // "dots" draw nothing.
    val stroke = Color(theme.ink).copy(alpha = 0.07f)
    val step = 29.dp.toPx()
    when (theme.paperPattern) {
        "lined" -> {
            // The first rule is one step down, so none is drawn along the top edge, and the loop
            // stops before the bottom.
            var y = step
            while (y < size.height) {
                drawLine(stroke, Offset(0f, y), Offset(size.width, y), strokeWidth = 0.5.dp.toPx())
                y += step
            }
        }
        "dots" -> {
            // Starting at half a step centers each dot in a 29 dp cell, giving an even margin on
            // the top and left.
            var y = step * 0.5f
            while (y < size.height) {
                var x = step * 0.5f
                while (x < size.width) {
                    drawCircle(stroke, 1.dp.toPx(), Offset(x, y))
                    x += step
                }
                y += step
            }
        }
    }
}
