/*
 * Draws a six-bar animated equalizer glyph sized from the view's width and height. A looping
 * ValueAnimator sweeps phase from 0 to 2π and invalidates on each frame, and onDraw turns phase
 * into each bar's height and alpha. The animation runs only while the view is both attached and
 * active: setActive and the attach callback start it, while detaching or deactivating cancels and
 * drops it. An inactive view draws a still, envelope-shaped pattern.
 */
package com.ixlavio.cleos.companion

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin

/**
 * MiniEqualizerView — small animated equalizer glyph.
 *
 * Bars stay centred vertically. Each bar mixes two sine waves with its own frequencies
 * and offsets, scaled by a bell envelope (tall middle, short ends).
 */
class MiniEqualizerView(context: Context) : View(context) {

    private val density = context.resources.displayMetrics.density

    private var baseColor = Color.WHITE
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = baseColor }
    private val barRect = RectF()

    private var animator: ValueAnimator? = null
    private var phase = 0f
    /**
     * Starts true, so a view attached without any setActive call animates at once.
     */
    private var isActive = true

    // Per-bar motion params: distinct frequencies and offsets so bars don't move in lockstep.
    private val freqA = floatArrayOf(2.0f, 3.0f, 2.0f, 4.0f, 3.0f, 2.0f)
    /**
     * Every frequency is a whole number, so each sine returns to its starting value when phase
     * wraps from 2π back to 0, and the loop shows no jump.
     */
    private val freqB = floatArrayOf(5.0f, 4.0f, 5.0f, 3.0f, 5.0f, 4.0f)
    private val offA = floatArrayOf(0.2f, 1.5f, 2.8f, 0.9f, 2.1f, 3.7f)
    private val offB = floatArrayOf(1.1f, 2.7f, 0.4f, 3.2f, 1.8f, 0.6f)
    // Bell envelope: outer bars short, centre taller.
    private val envelope = floatArrayOf(0.56f, 0.84f, 1.0f, 0.94f, 0.80f, 0.60f)

    fun setBarColor(color: Int) {
        baseColor = color
        barPaint.color = color
        invalidate()
    }

    fun setActive(active: Boolean) {
        // A repeated call with the same value is ignored, so a running animator is not restarted.
        if (isActive == active) return
        isActive = active
        // It starts only when attached; otherwise onAttachedToWindow starts it later.
        if (active && isAttachedToWindow) startAnimation() else stopAnimation()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isActive) startAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    private fun startAnimation() {
        // This guards against a second animator when both setActive and attach try to start one.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, (Math.PI * 2.0).toFloat()).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
        }
        animator?.start()
    }

    private fun stopAnimation() {
        animator?.cancel()
        // Cleared so the next start builds a fresh animator.
        animator = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        val barCount = 6
        val barWidthPx = 1.45f * density
        val barGapPx = 1.45f * density

        // Six bars and five gaps at 1.45 dp each span 11 * 1.45 = 15.95 dp, which is centred
        // horizontally.
        val totalW = barCount * barWidthPx + (barCount - 1) * barGapPx
        val startX = (w - totalW) * 0.5f

        // Half-height range around the vertical centre; the floor keeps bars visible.
        val maxHalf = h * 0.43f
        val minHalf = h * 0.10f
        val cy = h * 0.5f

        barPaint.color = baseColor

        for (i in 0 until barCount) {
            val raw = if (isActive) {
                val waveA = sin((phase * freqA[i] + offA[i]).toDouble()).toFloat()
                val waveB = sin((phase * freqB[i] + offB[i]).toDouble()).toFloat()
                // Mid-level base plus two waves, clamped to [0, 1].
                (0.5f + 0.3f * waveA + 0.2f * waveB).coerceIn(0f, 1f)
            } else {
                // For the centre bar, with envelope 1.0, the still pattern gives 0.45, which is
                // then multiplied by the envelope again below.
                0.3f + 0.15f * envelope[i]
            }
            val n = (raw * envelope[i]).coerceIn(0f, 1f)
            // In a 20 px tall view, n = 0.45 gives 2 + 0.45 * 6.6 = 4.97 px above and below the
            // centre.
            val halfH = minHalf + n * (maxHalf - minHalf)

            // Taller bars are more opaque: n from 0 to 1 maps to 165 to 250, so n = 0.45 gives 165
            // + 38 = 203.
            barPaint.alpha = (165 + (85f * n).toInt()).coerceIn(160, 250)

            val left = startX + i * (barWidthPx + barGapPx)
            barRect.set(left, cy - halfH, left + barWidthPx, cy + halfH)
            canvas.drawRoundRect(barRect, barWidthPx * 0.5f, barWidthPx * 0.5f, barPaint)
        }
    }
}
