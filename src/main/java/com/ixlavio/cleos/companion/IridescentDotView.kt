/*
 * Draws a pulsing circular dot filled with a rotating sweep gradient, plus a larger halo and a
 * small white highlight. An endless animator starts when the view is attached and is cancelled
 * when it is detached. Each frame, the animator sets one phase that drives both the gradient's
 * rotation and the size pulse. The shader is dropped on resize and rebuilt lazily in onDraw at the
 * new center.
 */
package com.ixlavio.cleos.companion

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SweepGradient
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min
import kotlin.math.sin

class IridescentDotView(context: Context) : View(context) {

    private val auroraColors = intArrayOf(
        0xFFFF6FD8.toInt(),
        0xFFFF9A62.toInt(),
        0xFF6EE7FF.toInt(),
        0xFF8B7BFF.toInt(),
        0xFFFF6FD8.toInt()
    )

    private var sweepShader: SweepGradient? = null
    private val shaderMatrix = Matrix()
    private var rotationPhase = 0f
    private var animator: ValueAnimator? = null

    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xAAFFFFFF.toInt()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Clearing the shader forces onDraw to recreate it around the new center.
        sweepShader = null
    }

    fun startAnimation() {
        if (animator?.isRunning == true) return
        // Always runs 0 to 360 from the start, unlike the border drawable, which resumes from its
        // last angle.
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 3600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                rotationPhase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width * 0.5f
        val cy = height * 0.5f
        // The dot's radius is 34% of the shorter side; a zero-sized view yields 0 and skips
        // drawing.
        val baseR = min(width, height) * 0.34f
        if (baseR <= 0f) return

        // Gentle size pulse driven by the rotation phase
        val pulse = 0.90f + 0.14f * sin((rotationPhase / 180f) * Math.PI).toFloat()
        if (sweepShader == null) {
            sweepShader = SweepGradient(cx, cy, auroraColors, null)
        }
        shaderMatrix.setRotate(rotationPhase, cx, cy)
        sweepShader?.setLocalMatrix(shaderMatrix)

        haloPaint.shader = sweepShader
        haloPaint.alpha = 110
        // The halo extends to 1.45 times the core radius at reduced alpha, so the core visibly
        // sits inside it.
        canvas.drawCircle(cx, cy, baseR * 1.45f * pulse, haloPaint)

        corePaint.shader = sweepShader
        corePaint.alpha = 255
        canvas.drawCircle(cx, cy, baseR * pulse, corePaint)

        // The highlight is offset up and left by a quarter radius and does not pulse with the dot.
        canvas.drawCircle(cx - baseR * 0.25f, cy - baseR * 0.25f, baseR * 0.26f, highlightPaint)
    }
}
