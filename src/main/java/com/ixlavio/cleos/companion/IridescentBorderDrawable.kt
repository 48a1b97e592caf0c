/*
 * Draws a rounded rectangle with an optional solid fill, ringed by a wide translucent halo and a
 * thin rim. Both strokes share one sweep gradient. startAnimation drives a rotation angle that
 * draw applies through the shader's local matrix. The gradient is rebuilt only when the bounds'
 * center moves. setAlpha and setColorFilter apply to all three paints, and stopAnimation must be
 * called to end the endless animator.
 */
package com.ixlavio.cleos.companion

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.max
import kotlin.math.min

class IridescentBorderDrawable(
    private val density: Float,
    cornerRadiusDp: Float = 24f,
    private val fillColor: Int = Color.BLACK,
    strokeWidthDp: Float = 2.1f,
    haloWidthDp: Float = 5f
) : Drawable() {

    /**
     * Mutable so setCornerRadiusDp can change it after construction; draw clamps it to the
     * available size.
     */
    private var cornerRadiusPx: Float = cornerRadiusDp * density
    private val strokeWidthPx: Float = strokeWidthDp * density
    private val haloWidthPx: Float = haloWidthDp * density

    private var angleDeg = 0f
    private var animator: ValueAnimator? = null
    private var sweepShader: SweepGradient? = null

    private val rect = RectF()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillColor }
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = haloWidthPx
        // Starting halo alpha; a later setAlpha call replaces it with 35% of the requested alpha.
        alpha = 88
    }
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
    }

    /**
     * The first and last colors match, so the sweep has no visible seam where it wraps around.
     */
    private val auroraColors = intArrayOf(
        0xFFFF6FD8.toInt(),
        0xFFFF9A62.toInt(),
        0xFFFFD86F.toInt(),
        0xFF6EE7FF.toInt(),
        0xFF8B7BFF.toInt(),
        0xFFFF6FD8.toInt()
    )

    private val shaderMatrix = Matrix()

    /**
     * -1 marks an unset center, though the null shader check already forces the first build.
     */
    private var lastCenterX = -1f
    private var lastCenterY = -1f

    fun setCornerRadiusDp(dp: Float) {
        cornerRadiusPx = dp * density
        invalidateSelf()
    }

    fun startAnimation(host: View) {
        // Only one animator runs at a time; repeated calls while running do nothing.
        if (animator?.isRunning == true) return
        // Starts from the current angle, so restarting after stopAnimation continues the rotation
        // without a jump.
        animator = ValueAnimator.ofFloat(angleDeg, angleDeg + 360f).apply {
            duration = 3200L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { va ->
                angleDeg = (va.animatedValue as Float) % 360f
                invalidateSelf()
                // The host view is also invalidated directly, so it redraws even if this drawable
                // has no callback attached.
                host.invalidate()
            }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return

        // Insets by half of the rim width or 40% of the halo width, whichever is larger. Example:
        // at density 2, a 4.2 px rim and a 10 px halo give max(4.2, 4.0) × 0.5 = 2.1 px.
        val inset = max(strokeWidthPx, haloWidthPx * 0.4f) * 0.5f
        rect.set(
            b.left + inset,
            b.top + inset,
            b.right - inset,
            b.bottom - inset
        )
        // Caps the radius at half the shorter side, so small bounds produce a pill or circle
        // instead of overlapping arcs.
        val radius = min(cornerRadiusPx, min(rect.width(), rect.height()) * 0.5f)

        val cx = rect.centerX()
        val cy = rect.centerY()
        // Rebuild the gradient only when the center moves
        if (sweepShader == null || cx != lastCenterX || cy != lastCenterY) {
            lastCenterX = cx
            lastCenterY = cy
            sweepShader = SweepGradient(cx, cy, auroraColors, null)
        }

        // Rotation is applied by the matrix, so the shader object is reused from frame to frame.
        shaderMatrix.setRotate(angleDeg, cx, cy)
        sweepShader?.setLocalMatrix(shaderMatrix)
        haloPaint.shader = sweepShader
        rimPaint.shader = sweepShader

        // Order matters: the fill covers the inner half of the halo stroke, and the rim is drawn
        // last on top.
        canvas.drawRoundRect(rect, radius, radius, haloPaint)
        if (Color.alpha(fillColor) > 0) {
            canvas.drawRoundRect(rect, radius, radius, fillPaint)
        }
        canvas.drawRoundRect(rect, radius, radius, rimPaint)
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        // The halo keeps to 35% of the requested alpha; for example, 255 gives 89.
        haloPaint.alpha = (alpha * 0.35f).toInt()
        rimPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        haloPaint.colorFilter = colorFilter
        rimPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
