package com.ixlavio.cleos.ui.home

import android.graphics.BlurMaskFilter
import android.graphics.SweepGradient
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

@Composable
private fun Modifier.appleIridescentPillBorder(active: Boolean): Modifier {
    val transition = rememberInfiniteTransition(label = "appleIridescentSweep")

    // Continuous full-turn sweep of the gradient.
    val sweepAngle = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6_800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "sweepAngle"
    )

    val intensity = animateFloatAsState(
        targetValue = if (active) 0.68f else 0.42f,
        animationSpec = tween(durationMillis = 260),
        label = "iridescentIntensity"
    )

    // Colors are cached once; the last stop repeats the first so the sweep wraps seamlessly.
    val colors = remember {
        intArrayOf(
            0xCC8ED8FA.toInt(),
            0xCC82ADFF.toInt(),
            0xCCB698FF.toInt(),
            0xCCD990F7.toInt(),
            0xCCF78FB8.toInt(),
            0xCCFAB88A.toInt(),
            0xCC8ED8FA.toInt()
        )
    }

    // Paints, matrix and shader live here across recompositions so drawing allocates nothing per
    // frame.
    val cache = remember { IridescentBorderCache() }
    // Keyed on the State objects, not their values, so the lambda is built once and reads
    // sweepAngle and intensity at draw time; animation frames then redraw without recomposing.
    val drawBorder = remember(cache, colors, sweepAngle, intensity) {
        fun(drawScope: ContentDrawScope) {
            with(drawScope) {
                val w = size.width
                val h = size.height
                // A zero-sized node still draws its content but gets no border.
                if (w <= 0f || h <= 0f) {
                    drawContent()
                    return@with
                }

                val cx = w * 0.5f
                val cy = h * 0.5f
                var shader = cache.shader
                // The gradient's centre depends on the size, so a new shader is needed only when
                // width or height changes.
                if (shader == null || cache.width != w || cache.height != h) {
                    // Allocate only once for a given pill size. The moving rainbow is done
                    // with a Matrix.setRotate on the same SweepGradient.
                    shader = SweepGradient(cx, cy, colors, null)
                    cache.width = w
                    cache.height = h
                    cache.shader = shader
                }
                cache.matrix.setRotate(sweepAngle.value, cx, cy)
                shader.setLocalMatrix(cache.matrix)

                val blurPx = 5.5.dp.toPx()
                var halo = cache.maskFilter
                // blurPx follows screen density, so the filter is rebuilt only if the
                // density-scaled value changes.
                if (halo == null || cache.blurPx != blurPx) {
                    halo = BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL)
                    cache.blurPx = blurPx
                    cache.maskFilter = halo
                }

                // Half the height as corner radius gives fully rounded pill ends.
                val radius = h * 0.5f
                val bloomOutset = 0.5.dp.toPx()
                cache.haloPaint.shader = shader
                // Active gives 3.5dp × 1.07 ≈ 3.75dp, and idle gives about 3.52dp.
                cache.haloPaint.strokeWidth = 3.5.dp.toPx() *
                    (0.90f + intensity.value * 0.25f)
                // Idle 0.42 gives alpha 65 and active 0.68 gives 105.
                cache.haloPaint.alpha = (intensity.value * 155f).toInt().coerceIn(0, 255)
                cache.haloPaint.maskFilter = halo
                drawIntoCanvas { canvas ->
                    canvas.nativeCanvas.drawRoundRect(
                        -bloomOutset,
                        -bloomOutset,
                        w + bloomOutset,
                        h + bloomOutset,
                        radius + bloomOutset,
                        radius + bloomOutset,
                        cache.haloPaint
                    )
                }

                // Draw the actual control over the blurred halo, then the rim on top.
                drawContent()

                // Active gives 1.6dp × 1.036 ≈ 1.66dp. Insetting by half the width keeps the whole
                // rim inside the bounds.
                val strokeWidth = 1.6.dp.toPx() * (0.90f + intensity.value * 0.20f)
                val inset = strokeWidth * 0.5f
                cache.rimPaint.shader = shader
                cache.rimPaint.strokeWidth = strokeWidth
                // Idle gives alpha 96 and active gives 156.
                cache.rimPaint.alpha = (intensity.value * 230f).toInt().coerceIn(0, 255)
                drawIntoCanvas { canvas ->
                    canvas.nativeCanvas.drawRoundRect(
                        inset,
                        inset,
                        w - inset,
                        h - inset,
                        (radius - inset).coerceAtLeast(0f),
                        (radius - inset).coerceAtLeast(0f),
                        cache.rimPaint
                    )
                }
            }
        }
    }

    return this.drawWithContent(drawBorder)
}
