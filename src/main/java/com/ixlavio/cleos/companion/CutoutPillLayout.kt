package com.ixlavio.cleos.companion

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SweepGradient
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Frame layout that draws a black rounded pill behind its children and clips
 * the children to it.
 *
 * The pill can emerge from and retract to the camera cutout, tween to a new
 * width, play a short width pulse, and show a rotating aurora rim.
 *
 * Width is driven by animating [currentWidthPx].
 */
internal class CutoutPillLayout(context: Context) : FrameLayout(context) {

    private val density: Float = context.resources.displayMetrics.density

    // ── Curves ─────────────────────────────────────────────────────────────
    private val springCurve = PathInterpolator(0.18f, 1.11f, 0.28f, 1.0f) // emerge
    private val smoothCurve = PathInterpolator(0.25f, 0.9f, 0.35f, 1.0f)  // fades/slides
    private val retractCurve = PathInterpolator(0.38f, 0.0f, 0.18f, 1.0f) // smooth retract
    private val widthCurve = PathInterpolator(0.22f, 1.03f, 0.32f, 1.0f)  // width settle

    // ── Widths ──────────────────────────────────────────────────────────────
    private var seedWidthPx: Float = 30f * density
    private var targetWidthPx: Float = 96f * density

    /** The animated pill width actually drawn by [dispatchDraw]. Driven by the
     *  emerge/retract animations, the width tween, and the pulses. */
    private var currentWidthPx: Float = 96f * density

    /** Horizontal clearance; the drawn pill is kept at most
     *  `width - 1.4 * sideBufferPx` wide. */
    private var sideBufferPx: Int = (11f * density + 0.5f).toInt()

    /** Top/bottom padding between the pill and the view edges. */
    private var topPadPx: Int = 0
    private var bottomPadPx: Int = 0

    /** Sets the seed and target widths, the wing views and the paddings; the
     *  pill jumps straight to the target width. */
    fun configure(
        seedW: Int,
        targetW: Int,
        leftWingView: View,
        rightWingView: View?,
        sideBuffer: Int,
        topPad: Int = 0,
        bottomPad: Int = 0,
    ) {
        seedWidthPx = seedW.toFloat()
        targetWidthPx = targetW.toFloat()
        currentWidthPx = targetW.toFloat()
        leftWing = leftWingView
        rightWing = rightWingView
        sideBufferPx = sideBuffer
        topPadPx = topPad
        bottomPadPx = bottomPad
        invalidate()
    }

    // ── Wings: side views that fade and slide with the emerge/retract ───────
    private var leftWing: View? = null
    private var rightWing: View? = null

    // ── Drawn + interactive animation state ────────────────────────────────
    private val pillRect = RectF()
    private val haloRect = RectF()
    private val rimRect = RectF()
    private val clipPath = Path()
    /** Whether the rotating aurora rim is requested (faded in) or not. */
    private var showAuroraRim: Boolean = false
    private val shaderMatrix = Matrix()
    private var sweepShader: SweepGradient? = null
    private var haloMaskFilter: BlurMaskFilter? = null
    private var lastMaskPillH: Float = -1f
    private var auroraAlpha: Float = 0f
    private var auroraAngle: Float = 0f
    private var widthAnimator: ValueAnimator? = null
    private var auroraAnimator: ValueAnimator? = null
    private var auroraFadeAnimator: ValueAnimator? = null

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt() }
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3.5f * density
    }
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
    }
    /**
     * The first and last colors match so the sweep has no visible seam where it wraps around.
     */
    private val auroraColors = intArrayOf(
        0x9E8ED8FA.toInt(), 0x9E82ADFF.toInt(), 0x9EB698FF.toInt(),
        0x9ED990F7.toInt(), 0x9EF78FB8.toInt(), 0x9EFAB88A.toInt(),
        0x9E8ED8FA.toInt(),
    )
    private var lastShaderW: Float = -1f
    private var lastShaderH: Float = -1f
    private var lastShaderCx: Float = -1f
    private var lastShaderCy: Float = -1f

    init {
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
    }

    /** Fades the rotating aurora rim in or out. */
    fun setAuroraRim(enabled: Boolean) {
        // A repeat call with the same value returns early, so a running fade is not restarted.
        if (showAuroraRim == enabled) return
        showAuroraRim = enabled
        auroraFadeAnimator?.cancel()
        if (enabled) {
            startAuroraLoop()
            val target = 1f
            val anim = ValueAnimator.ofFloat(auroraAlpha, target).apply {
                duration = 260L
                interpolator = smoothCurve
                addUpdateListener {
                    auroraAlpha = it.animatedValue as Float
                    invalidate()
                }
            }
            anim.start()
            auroraFadeAnimator = anim
        } else {
            val target = 0f
            val anim = ValueAnimator.ofFloat(auroraAlpha, target).apply {
                duration = 360L
                interpolator = smoothCurve
                addUpdateListener {
                    auroraAlpha = it.animatedValue as Float
                    invalidate()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // A fade-out that is cancelled by re-enabling sees showAuroraRim as true
                        // here and leaves the loop and alpha alone.
                        if (!showAuroraRim) {
                            auroraAlpha = 0f
                            stopAuroraLoop()
                            invalidate()
                        }
                    }
                    override fun onAnimationCancel(animation: Animator) {
                        if (!showAuroraRim) {
                            auroraAlpha = 0f
                            stopAuroraLoop()
                        }
                    }
                })
            }
            anim.start()
            auroraFadeAnimator = anim
        }
    }

    /** Emit pulse: a fast symmetric width dip (narrows by up to ~8.5%, then
     *  returns) around the target width. Pure width animation — it ticks
     *  [currentWidthPx] directly. */
    fun pulseEmitCard() {
        widthAnimator?.cancel()
        visibility = View.VISIBLE
        alpha = 1f
        // Capture the settled width once so the pulse is a bounded overlay
        // around this base.
        val base = targetWidthPx
        widthAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 240L
            interpolator = LinearInterpolator() // the sine carries the motion
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                // sin(t·π) is 0 at both ends and 1 at t=0.5, so the width dips to 91.5% of base.
                // For example, 96dp dips to about 87.8dp and comes back.
                val swell = 1f - sin(t * PI).toFloat() * 0.085f
                currentWidthPx = base * swell
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // Because end also fires after a cancel, an interrupted pulse still snaps back to
                // base.
                override fun onAnimationEnd(animation: Animator) {
                    currentWidthPx = base
                    invalidate()
                }
            })
            start()
        }
    }

    /** One continuous camera-hole → card animation: one clock drives the pill
     *  width and the wings. The width opens from the seed width to the target
     *  with a light overshoot; [onEnd] runs once when it ends or is cancelled. */
    fun emergeFromCutout(onEnd: (() -> Unit)? = null) {
        widthAnimator?.cancel()
        visibility = View.VISIBLE
        alpha = 1f
        translationX = 0f
        scaleX = 1f
        scaleY = 1f
        currentWidthPx = seedWidthPx
        leftWing?.let {
            it.alpha = 0f
            // The wings start offset toward the pill's center and invisible, then slide out to
            // their rest position.
            it.translationX = 8f * density
        }
        rightWing?.let {
            it.alpha = 0f
            it.translationX = -8f * density
        }
        invalidate()

        var finished = false
        // On cancel, ValueAnimator calls onAnimationCancel and then onAnimationEnd. The flag makes
        // the final state and onEnd happen only once.
        val finishOnce: () -> Unit = {
            if (!finished) {
                finished = true
                currentWidthPx = targetWidthPx
                leftWing?.apply { alpha = 1f; translationX = 0f }
                rightWing?.apply { alpha = 1f; translationX = 0f }
                invalidate()
                onEnd?.invoke()
            }
        }

        widthAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 430L
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val raw = anim.animatedValue as Float
                val sp = springCurve.getInterpolation(raw)
                val sm = smoothCurve.getInterpolation(raw)
                // springCurve's second control point is above 1, so the width briefly overshoots
                // the target before settling.
                currentWidthPx = seedWidthPx + (targetWidthPx - seedWidthPx) * sp
                // The wings stay hidden until 32% of the clock and are fully shown at 87%, so they
                // appear after the pill has mostly opened.
                val wa = ((raw - 0.32f) / 0.55f).coerceIn(0f, 1f)
                leftWing?.apply {
                    alpha = wa
                    translationX = (1f - sm) * 8f * density
                }
                rightWing?.apply {
                    alpha = wa
                    translationX = -(1f - sm) * 8f * density
                }
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = finishOnce()
                override fun onAnimationCancel(animation: Animator) = finishOnce()
            })
            start()
        }
    }

    /** Reverse close as one animation: the width returns toward the seed width,
     *  the wings fade/recede, and the whole view fades out only once the pill
     *  is nearly seed-width. [onEnd] runs once when it ends or is cancelled. */
    fun retractToCutout(onEnd: () -> Unit) {
        widthAnimator?.cancel()
        // Starting at no less than the seed width keeps the retract from ever widening the pill.
        val startW = currentWidthPx.coerceAtLeast(seedWidthPx)
        var finished = false
        val finishOnce: () -> Unit = { if (!finished) { finished = true; onEnd() } }
        widthAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 270L
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val u = anim.animatedValue as Float  // 0→1 retract progress
                // The clamp keeps the blend within 0..1 so the width stays between the seed width
                // and startW.
                val m = (1f - retractCurve.getInterpolation(u)).coerceIn(0f, 1f) // width blend startW→hole
                currentWidthPx = seedWidthPx + (startW - seedWidthPx) * m
                // Wings fade/recede with the width, finishing before the
                // view itself fades out.
                val wa = ((m - 0.45f) / 0.5f).coerceIn(0f, 1f)
                leftWing?.apply { alpha = wa; translationX = (1f - m) * 7f * density }
                rightWing?.apply { alpha = wa; translationX = -(1f - m) * 7f * density }
                // The view alpha stays at 1 until m drops below 0.28, so the fade happens only at
                // near-seed width.
                this@CutoutPillLayout.alpha = (m / 0.28f).coerceIn(0f, 1f)
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = finishOnce()
                override fun onAnimationCancel(animation: Animator) = finishOnce()
            })
            start()
        }
    }

    /** Widen/narrow to a new target using the width curve; jumps directly when
     *  the change is under a pixel. */
    fun animateTargetWidth(newTargetW: Int) {
        val startW = currentWidthPx
        targetWidthPx = newTargetW.toFloat()
        widthAnimator?.cancel()
        alpha = 1f
        leftWing?.apply { alpha = 1f; translationX = 0f }
        rightWing?.apply { alpha = 1f; translationX = 0f }
        // Changes under a pixel are applied directly instead of starting a tween.
        if (abs(startW - targetWidthPx) < 1f) {
            currentWidthPx = targetWidthPx
            invalidate()
            return
        }
        widthAnimator = ValueAnimator.ofFloat(startW, targetWidthPx).apply {
            duration = 240L
            interpolator = widthCurve
            addUpdateListener { anim ->
                currentWidthPx = anim.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    currentWidthPx = targetWidthPx
                    invalidate()
                }
            })
            start()
        }
    }

    /** Settle directly to the target width without any emerge travel: starts
     *  7.5% wider and settles with a short damped oscillation. */
    fun settleInstantToTarget() {
        widthAnimator?.cancel()
        visibility = View.VISIBLE
        alpha = 1f
        translationX = 0f
        leftWing?.apply { alpha = 1f; translationX = 0f }
        rightWing?.apply { alpha = 1f; translationX = 0f }
        val base = targetWidthPx
        currentWidthPx = base * 1.075f
        invalidate()
        widthAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                // At t=0 the swell is 1.075. The cosine crosses zero at t=0.3125, so the width
                // undershoots base, and by t=1 exp(-5.5)≈0.004 makes the remaining offset
                // negligible before the end snap.
                val swell = 1f + (kotlin.math.exp(-5.5 * t) *
                    kotlin.math.cos(t * 2 * PI * 0.8)).toFloat() * 0.075f
                currentWidthPx = base * swell
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    currentWidthPx = base
                    invalidate()
                }
            })
            start()
        }
    }

    /** Cancel all running animations. */
    fun cancelAnimations() {
        widthAnimator?.cancel()
        widthAnimator = null
        auroraFadeAnimator?.cancel()
        auroraFadeAnimator = null
        stopAuroraLoop()
    }

    /**
     * The infinite aurora loop would otherwise keep invalidating a detached view.
     */
    override fun onDetachedFromWindow() {
        cancelAnimations()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (showAuroraRim) {
            showAuroraRim = false
            setAuroraRim(true)
        }
    }

    private fun startAuroraLoop() {
        // A loop that is already running is kept. A new one continues from the current angle, so
        // the rim does not jump.
        if (auroraAnimator?.isRunning == true) return
        auroraAnimator = ValueAnimator.ofFloat(auroraAngle, auroraAngle + 360f).apply {
            duration = 6_800L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                // The modulo keeps the angle in [0, 360) even when the loop is restarted from a
                // previous angle.
                auroraAngle = (it.animatedValue as Float) % 360f
                invalidate()
            }
            start()
        }
    }

    private fun stopAuroraLoop() {
        auroraAnimator?.cancel()
        auroraAnimator = null
    }

    /** Draw the black pill before the children paint and clip the children to
     *  it; while the aurora is visible, add a blurred halo outside the pill and
     *  a rim just inside its edge. */
    override fun dispatchDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // With no size there is no pill to shape, so children are drawn unclipped.
        if (w <= 0f || h <= 0f) {
            super.dispatchDraw(canvas)
            return
        }

        // Keeping the height at least 1 keeps the corner radius and blur radius positive.
        val pillH = (h - topPadPx - bottomPadPx).coerceAtLeast(1f)
        // Clamp the drawn width between the seed width and the side-buffered
        // view width.
        val maxAllow = (w - sideBufferPx * 1.4f).coerceAtLeast(seedWidthPx)
        // maxAllow is never below the seed width, so the lower bound works out to the seed width.
        // The min keeps coerceIn from getting a lower bound above the upper one, which would
        // throw. For example, w=120 with a side buffer of 11 gives maxAllow=104.6.
        val drawW = currentWidthPx.coerceIn(min(seedWidthPx, maxAllow), maxAllow)
        // Half the shorter side gives fully round ends; a pill narrower than it is tall draws as a
        // circle.
        val r = min(pillH * 0.5f, drawW * 0.5f)

        // Center the pill horizontally.
        val left = (w - drawW) * 0.5f
        pillRect.set(left, topPadPx.toFloat(), left + drawW, topPadPx + pillH)

        if (auroraAlpha > 0.01f) {
            val cx = pillRect.centerX()
            val cy = pillRect.centerY()
            // The sweep shader is rebuilt only when the drawn pill size or center changes. Each
            // frame's rotation goes through the local matrix instead of allocating a new shader.
            if (sweepShader == null || lastShaderW != drawW || lastShaderH != pillH ||
                lastShaderCx != cx || lastShaderCy != cy
            ) {
                lastShaderW = drawW
                lastShaderH = pillH
                lastShaderCx = cx
                lastShaderCy = cy
                sweepShader = SweepGradient(cx, cy, auroraColors, null)
            }
            shaderMatrix.setRotate(auroraAngle, cx, cy)
            sweepShader?.setLocalMatrix(shaderMatrix)
            // The blur filter is rebuilt only when the pill height drifts by more than half a
            // pixel. Its radius is 14% of the height, at least 1px; for example, a 40px pill gets
            // a 5.6px blur.
            if (haloMaskFilter == null || kotlin.math.abs(pillH - lastMaskPillH) > 0.5f) {
                lastMaskPillH = pillH
                haloMaskFilter = BlurMaskFilter((pillH * 0.14f).coerceAtLeast(1f), BlurMaskFilter.Blur.NORMAL)
            }

            // At full aurora alpha this is 0.48, so the halo alpha peaks at 55 and the rim alpha
            // at 79.
            val intensity = auroraAlpha * 0.48f
            val outset = pillH * 0.012f
            haloRect.set(
                pillRect.left - outset,
                pillRect.top - outset,
                pillRect.right + outset,
                pillRect.bottom + outset,
            )
            haloPaint.shader = sweepShader
            haloPaint.strokeWidth = pillH * 0.085f * (0.9f + 0.2f * intensity)
            haloPaint.alpha = (115f * intensity).toInt().coerceIn(0, 255)
            haloPaint.maskFilter = haloMaskFilter
            canvas.drawRoundRect(haloRect, r + outset, r + outset, haloPaint)

            // The fill is drawn after the halo so it covers the inner half of the blurred stroke,
            // leaving the glow visible only outside the pill.
            canvas.drawRoundRect(pillRect, r, r, fillPaint)

            clipPath.reset()
            clipPath.addRoundRect(pillRect, r, r, Path.Direction.CW)
            val saveCount = canvas.save()
            canvas.clipPath(clipPath)
            // Children paint inside the rounded clip, and the rim is drawn after the restore so it
            // sits on top of them.
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saveCount)

            // The rim is 3.2% of the pill height, clamped to 1–1.35dp. Insetting by half the
            // stroke keeps the whole stroke inside the pill edge.
            val rimStroke = (pillH * 0.032f).coerceIn(1f * density, 1.35f * density)
            val inset = rimStroke * 0.5f
            rimRect.set(
                pillRect.left + inset,
                pillRect.top + inset,
                pillRect.right - inset,
                pillRect.bottom - inset,
            )
            rimPaint.maskFilter = null
            rimPaint.shader = sweepShader
            rimPaint.strokeWidth = rimStroke
            rimPaint.alpha = (165f * intensity).toInt().coerceIn(0, 255)
            canvas.drawRoundRect(rimRect, max(0f, r - inset), max(0f, r - inset), rimPaint)
        } else {
            canvas.drawRoundRect(pillRect, r, r, fillPaint)

            clipPath.reset()
            clipPath.addRoundRect(pillRect, r, r, Path.Direction.CW)
            val saveCount = canvas.save()
            canvas.clipPath(clipPath)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saveCount)
        }
    }
}
