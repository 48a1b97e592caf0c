/*
 * Draws a single rounded glass shape that grows from a pill into a card and shrinks back, with one
 * content view clipped inside it. configure and setContentView set the geometry and the child.
 * expand and collapse then drive shared fraction fields (width, height, smoothed progress and drag
 * offset) through a ValueAnimator. dispatchDraw reads those fields each frame to size and place
 * the shape, paint it, and clip the child to it. Only one morph animator and one drag animator run
 * at a time, because each entry point cancels the previous ones first.
 */
package com.ixlavio.cleos.companion

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Single-surface island morph. No scrim. One glass shape shared by pill and card.
 * Expand: shell morphs with a springy landing (width leads height by a beat), then content lands softly.
 * Collapse: shell shrinks and settles back into the pill.
 */
internal class AppleIslandMorphLayout(context: Context) : FrameLayout(context) {

    /**
     * Converts the dp-based sizes below into pixels.
     */
    private val density = context.resources.displayMetrics.density

    private var pillWidthPx = 0
    private var pillHeightPx = 0
    private var expandedTopMarginPx = 0
    private var startTopPx = 0f
    private var targetCornerPx = 24f * density
    private var sidePadPx = 0
    private var lightGlass = true
    /**
     * Linear 0..1 run progress. It fades the surface in or out, and during collapse it holds the
     * smaller of the height and width fractions.
     */
    private var morphProgress = 0f

    /** Width blooms open on a soft spring (settles into the full card width). */
    private var widthExpandFraction = 0f

    /** Height lags width by a moment, then blooms on its own spring. */
    private var heightExpandFraction = 0f

    /** Eased progress of the top edge, corner radius and content scale. */
    private var smoothProgress = 0f

    private var contentView: View? = null
    private var isExpanding = true

    private var dragOffsetY = 0f
    private var dragAnimator: ValueAnimator? = null

    /** Overshooting spring curves for width and height. */
    private val widthExpandSpring = PathInterpolator(0.18f, 1.11f, 0.28f, 1f)
    /**
     * These curves have control-point y values above 1, so their output can rise slightly past 1
     * near the end. The card can therefore briefly be larger than its full size before it settles.
     */
    private val heightExpandSpring = PathInterpolator(0.16f, 1.09f, 0.26f, 1f)

    /** Quick lift of the top edge — reads as pull-out. */
    private val topDetachEase = PathInterpolator(0.30f, 0f, 0.20f, 1f)
    /**
     * Drives collapse. It starts slowly and finishes fast, so the card shrinks mostly in the
     * second half of the run.
     */
    private val collapsePullEase = PathInterpolator(0.42f, 0f, 0.16f, 1f)

    /**
     * Rebuilt on every dispatchDraw and readable from outside, so it always holds the bounds of
     * the last frame drawn.
     */
    val currentCardBounds = RectF()
    private val shadowRect = RectF()
    private val clipPath = Path()

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.2f * density
    }
    private val darkRimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        color = 0x2EFFFFFF
    }

    private var cachedSheen: LinearGradient? = null
    private var cachedRim: LinearGradient? = null
    /**
     * A text key made of the card bounds truncated to whole pixels. The gradients are rebuilt only
     * when it changes.
     */
    private var lastGradientKey = ""
    private var morphAnimator: ValueAnimator? = null

    init {
        // A FrameLayout skips drawing by default, and the glass shape is painted in dispatchDraw.
        // Children are not clipped to the view, because dispatchDraw clips them to the rounded
        // card instead.
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Call before setContentView, since that method reads sidePadPx and expandedTopMarginPx for
     * the child margins. startTopPx is the pill's top edge, which the shape leaves as it expands.
     */
    fun configure(
        pillWidthPx: Int,
        pillHeightPx: Int,
        expandedTopMarginPx: Int,
        targetCornerDp: Float,
        sidePadPx: Int,
        lightGlass: Boolean,
        startTopPx: Float = 0f,
    ) {
        this.pillWidthPx = pillWidthPx
        this.pillHeightPx = pillHeightPx
        this.expandedTopMarginPx = expandedTopMarginPx
        this.startTopPx = startTopPx
        targetCornerPx = targetCornerDp * density
        this.sidePadPx = sidePadPx
        this.lightGlass = lightGlass
    }

    fun setContentView(view: View) {
        // Only one content child is kept. A previous one is removed before the new view starts
        // hidden at alpha 0, and expand fades it in.
        contentView?.let { removeView(it) }
        contentView = view
        view.alpha = 0f
        addView(
            view,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = sidePadPx
                rightMargin = sidePadPx
                topMargin = expandedTopMarginPx
                bottomMargin = (16f * density + 0.5f).toInt()
            },
        )
    }

    /**
     * Follows a drag at 42% of the finger distance, clamped to between -34dp and +22dp. For
     * example, a raw drag of 100dp gives 42dp, which is clamped to 22dp. The running release
     * animation is cancelled first, because its end listener resets the offset to 0. It must not
     * do that after the new value is set.
     */
    fun setDragStretchY(rawDy: Float) {
        dragAnimator?.cancel()
        dragOffsetY = (rawDy * 0.42f).coerceIn(-34f * density, 22f * density)
        contentView?.translationY = dragOffsetY
        invalidate()
    }

    fun releaseDragStretch() {
        dragAnimator?.cancel()
        val startDy = dragOffsetY
        // Offsets below half a pixel are snapped to 0 without animating.
        if (abs(startDy) < 0.5f) {
            dragOffsetY = 0f
            contentView?.translationY = 0f
            return
        }
        dragAnimator = ValueAnimator.ofFloat(startDy, 0f).apply {
            duration = 220L
            interpolator = topDetachEase
            addUpdateListener { va ->
                dragOffsetY = va.animatedValue as Float
                contentView?.translationY = dragOffsetY
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    dragOffsetY = 0f
                    contentView?.translationY = 0f
                    invalidate()
                }
            })
            start()
        }
    }

    /**
     * Cancelling the animators here also fires their end listeners. A cancelled collapse therefore
     * still runs its own onRevealPill and onEnd.
     */
    fun expand(onStarted: () -> Unit, onEnd: (() -> Unit)? = null) {
        morphAnimator?.cancel()
        dragAnimator?.cancel()
        dragOffsetY = 0f

        // Resets every fraction to 0 and calls onStarted before the animator begins, so the first
        // frame drawn is the pill.
        fun startRun() {
            isExpanding = true
            morphProgress = 0f
            widthExpandFraction = 0f
            heightExpandFraction = 0f
            smoothProgress = 0f
            contentView?.alpha = 0f
            invalidate()
            onStarted()

            morphAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 470L
                interpolator = LinearInterpolator()
                addUpdateListener { va ->
                    val raw = va.animatedValue as Float
                    morphProgress = raw
                    widthExpandFraction = widthExpandSpring.getInterpolation(raw)
                    // Height starts 8% of the run after width. For example, at raw 0.08 hRaw is 0,
                    // and at raw 0.54 it is 0.5.
                    val hRaw = ((raw - 0.08f) / 0.92f).coerceIn(0f, 1f)
                    heightExpandFraction = heightExpandSpring.getInterpolation(hRaw)
                    smoothProgress = topDetachEase.getInterpolation(raw)
                    contentView?.let { cv ->
                        cv.alpha = ((raw - 0.24f) / 0.50f).coerceIn(0f, 1f)
                        // Content eases out of the pill (slight zoom + lift), not a slide from above.
                        val cs = 0.90f + smoothProgress * 0.10f
                        cv.pivotX = cv.width * 0.5f
                        cv.pivotY = 0f
                        cv.scaleX = cs
                        cv.scaleY = cs
                        // Content begins 20dp above its resting place and 90% of its size, then
                        // settles to 0 offset and full scale.
                        cv.translationY = -(1f - smoothProgress) * 20f * density
                    }
                    invalidate()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // All values are pinned to their final state, because the spring curves
                        // can end slightly off exactly 1.
                        morphProgress = 1f
                        widthExpandFraction = 1f
                        heightExpandFraction = 1f
                        smoothProgress = 1f
                        contentView?.let {
                            it.alpha = 1f
                            it.scaleX = 1f
                            it.scaleY = 1f
                            it.translationY = 0f
                        }
                        invalidate()
                        onEnd?.invoke()
                    }
                })
                start()
            }
        }
        val cv = contentView
        // dispatchDraw derives the full card size from this view's width and the content's height.
        // If layout has not run yet, the start is posted until after it.
        if (width <= 0 || (cv != null && cv.height <= 0)) {
            post { startRun() }
        } else startRun()
    }

    fun collapse(onRevealPill: () -> Unit, onEnd: () -> Unit) {
        // Collapse starts from the current fractions, so a half-finished expand shrinks from where
        // it is. They and the drag offset are read before the cancels, whose end listeners set them
        // to 1 and 0. The 0.05 floor keeps it from starting at exactly zero.
        val startHY = heightExpandFraction.coerceIn(0.05f, 1f)
        // Width uses the same floor as height, for the same reason.
        val startWX = widthExpandFraction.coerceIn(0.05f, 1f)
        val startDragY = dragOffsetY
        morphAnimator?.cancel()
        dragAnimator?.cancel()
        isExpanding = false
        var revealed = false
        var completed = false
        // Both callbacks are guarded so each fires at most once, whether the end comes from hM
        // crossing the threshold, normal completion or cancellation.
        val revealOnce = {
            if (!revealed) {
                revealed = true
                onRevealPill()
            }
        }
        val finishOnce = {
            revealOnce()
            if (!completed) {
                completed = true
                onEnd()
            }
        }
        morphAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 330L
            interpolator = LinearInterpolator()
            addUpdateListener { va ->
                val u = va.animatedValue as Float
                // Height shrinks from the start of the run, scaled from its starting fraction.
                val p = collapsePullEase.getInterpolation(u)
                val hM = ((1f - p) * startHY).coerceIn(0f, 1f)
                // Width starts shrinking 9% of the run after height, which reverses the order used
                // in expand.
                val wU = ((u - 0.09f) / 0.91f).coerceIn(0f, 1f)
                val wP = collapsePullEase.getInterpolation(wU)
                val wM = ((1f - wP) * startWX).coerceIn(0f, 1f)
                heightExpandFraction = hM
                widthExpandFraction = wM
                smoothProgress = hM
                morphProgress = min(hM, wM)
                // The drag offset shrinks in step with height, so the card reaches the pill with
                // no offset left.
                dragOffsetY = startDragY * hM
                contentView?.let { cv ->
                    cv.alpha = ((hM - 0.52f) / 0.40f).coerceIn(0f, 1f)
                    val cs = 0.90f + 0.10f * hM
                    cv.pivotX = cv.width * 0.5f
                    cv.pivotY = 0f
                    cv.scaleX = cs
                    cv.scaleY = cs
                    cv.translationY = -(1f - hM) * 16f * density + dragOffsetY
                }
                // The pill is revealed once the height fraction falls to 0.24, before the shell
                // has fully closed.
                if (hM <= 0.24f) revealOnce()
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    finishOnce()
                }

                // A cancelled collapse still completes both callbacks. It is also cancelled from
                // here when a newer expand or collapse begins.
                override fun onAnimationCancel(animation: Animator) {
                    finishOnce()
                }
            })
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops both animators so their listeners no longer touch the view after it leaves the
        // window.
        morphAnimator?.cancel()
        morphAnimator = null
        dragAnimator?.cancel()
        dragAnimator = null
        super.onDetachedFromWindow()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val w = width.toFloat()
        if (w <= 0f) {
            super.dispatchDraw(canvas)
            return
        }

        val cv = contentView
        // The full card fills the width minus side padding on both sides, and is never narrower
        // than the pill. For example, with w 400, sidePadPx 16 and a 120px pill, fullW is 368. At
        // a width fraction of 0.5, curW is 244 and left is 78.
        val fullW = max(pillWidthPx.toFloat(), w - sidePadPx * 2f)
        // Without content, the full height equals the pill height, so only the width changes.
        val fullH = max(pillHeightPx.toFloat(), (cv?.height ?: pillHeightPx).toFloat())
        val curW = pillWidthPx + (fullW - pillWidthPx) * widthExpandFraction
        val curH = pillHeightPx + (fullH - pillHeightPx) * heightExpandFraction
        // Morph down from the pill; release bounces the top edge slightly (drag stretch), not an origin re-slide.
        val curTop = max(0f, startTopPx + (expandedTopMarginPx - startTopPx) * smoothProgress + dragOffsetY)
        val pillR = pillHeightPx * 0.5f
        // The radius moves from the pill's half-height to the target corner radius. It is capped
        // at half the smaller side, so a thin shape stays a valid rounded rectangle.
        val curR = min(pillR + (targetCornerPx - pillR) * smoothProgress, min(curW, curH) * 0.5f)
        val left = (w - curW) * 0.5f
        currentCardBounds.set(left, curTop, left + curW, curTop + curH)

        // The surface is drawn before the children, so the content sits on top of the glass.
        if (lightGlass) drawLightGlassMorph(canvas, curR) else drawDarkFrostedMorph(canvas, curR)

        clipPath.reset()
        // Children are clipped to the same rounded rectangle as the surface, so content never
        // spills outside the shape while it is partly open.
        clipPath.addRoundRect(currentCardBounds, curR, curR, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    private fun drawLightGlassMorph(canvas: Canvas, radius: Float) {
        // The light surface fades in over the first 22% of morphProgress and is skipped entirely
        // while it is still invisible.
        val surfaceAlpha = (morphProgress / 0.22f).coerceIn(0f, 1f)
        if (surfaceAlpha <= 0.01f) return

        // The shadow follows both the eased progress and the surface fade. Its alpha reaches at
        // most 12 out of 255.
        val shadowT = smoothProgress.coerceIn(0f, 1f) * surfaceAlpha
        if (shadowT > 0.04f) {
            shadowPaint.color = Color.argb((12f * shadowT).toInt(), 0, 0, 0)
            shadowRect.set(
                currentCardBounds.left - 2.5f * density,
                currentCardBounds.top + 1.5f * density,
                currentCardBounds.right + 2.5f * density,
                currentCardBounds.bottom + 4.5f * density,
            )
            canvas.drawRoundRect(shadowRect, radius + 2f * density, radius + 2f * density, shadowPaint)
        }

        fillPaint.color = Color.argb((222f * surfaceAlpha).toInt(), 255, 255, 255)
        canvas.drawRoundRect(currentCardBounds, radius, radius, fillPaint)

        // The sheen and rim are layered on the fill. Their shaders are rebuilt only when the
        // bounds change.
        ensureLightGradients()
        sheenPaint.shader = cachedSheen
        sheenPaint.alpha = (255f * surfaceAlpha).toInt()
        canvas.drawRoundRect(currentCardBounds, radius, radius, sheenPaint)

        rimPaint.shader = cachedRim
        rimPaint.alpha = (255f * surfaceAlpha).toInt()
        canvas.drawRoundRect(currentCardBounds, radius, radius, rimPaint)
    }

    private fun drawDarkFrostedMorph(canvas: Canvas, radius: Float) {
        // The dark surface reaches full opacity at 20% of morphProgress. It has no early return,
        // so it is drawn even at alpha 0.
        val surfaceAlpha = (morphProgress / 0.20f).coerceIn(0f, 1f)
        fillPaint.color = Color.argb((242f * surfaceAlpha).toInt(), 10, 10, 14)
        canvas.drawRoundRect(currentCardBounds, radius, radius, fillPaint)
        darkRimPaint.alpha = (46f * surfaceAlpha).toInt()
        canvas.drawRoundRect(currentCardBounds, radius, radius, darkRimPaint)
    }

    private fun ensureLightGradients() {
        val key = "${currentCardBounds.left.toInt()},${currentCardBounds.top.toInt()}," +
            "${currentCardBounds.right.toInt()},${currentCardBounds.bottom.toInt()}"
        // The null checks force the first build, whatever the stored key holds.
        if (key == lastGradientKey && cachedSheen != null && cachedRim != null) return
        lastGradientKey = key
        // Both gradients run diagonally from the top-left to the bottom-right corner of the
        // current card.
        cachedSheen = LinearGradient(
            currentCardBounds.left, currentCardBounds.top,
            currentCardBounds.right, currentCardBounds.bottom,
            intArrayOf(0x28FFFFFF, 0x00000000, 0x14FFFFFF),
            floatArrayOf(0f, 0.36f, 1f),
            Shader.TileMode.CLAMP,
        )
        cachedRim = LinearGradient(
            currentCardBounds.left, currentCardBounds.top,
            currentCardBounds.right, currentCardBounds.bottom,
            intArrayOf(0xFAFFFFFF.toInt(), 0x42FFFFFF, 0xB8FFFFFF.toInt()),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
}
