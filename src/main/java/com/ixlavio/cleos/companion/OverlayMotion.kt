/*
 * Drives the overlay transitions between a compact pill and a chat card through each view's
 * ViewPropertyAnimator. Every entry point first cancels the running animation and sets the pivot,
 * top-center for the card and center for the pill and pulse. The expand and settle paths wait for
 * layout with post when the view has no size yet, since the pivot and scale ratios need measured
 * dimensions. Listeners are cleared on completion because a view reuses one animator and a stale
 * listener would fire for later animations. Both collapse paths run onEnd exactly once, whether
 * their animation ends or is cancelled.
 */
package com.ixlavio.cleos.companion

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.animation.PathInterpolator

/**
 * Dynamic Island overlay motion helpers.
 *
 * Entry:  center capsule → smooth scale-up/down into chat bubble.
 * Exit:   chat bubble   → collapse back into center capsule.
 */
internal object OverlayMotion {
    private val expandInterpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
    /** Slight spring overshoot — noticeable glitch-morph feel from compact pill. */
    private val compactExpandInterpolator = PathInterpolator(0.2f, 1.06f, 0.32f, 1f)
    /**
     * The collapse curves start slowly and accelerate, the mirror of the expand curves.
     */
    private val compactCollapseInterpolator = PathInterpolator(0.32f, 0f, 0.15f, 1f)
    private val collapseInterpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)

    /** Smooth entry from pill — scale from the pill's perspective, origin from top-center. */
    fun expandFromIsland(view: View, onEnd: (() -> Unit)? = null) {
        // The start state is applied at once, so the view stays invisible even while the animation
        // waits for layout.
        view.animate().cancel()
        view.alpha = 0f
        view.scaleX = 0.42f
        view.scaleY = 0.25f

        fun runAnim() {
            view.pivotX = view.width * 0.5f
            // A top-edge pivot makes the view grow downward from the island, not outward from its
            // center.
            view.pivotY = 0f
            view.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(340L)
                .setInterpolator(expandInterpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Cleared before the callback so this listener does not fire again on the
                        // next animation of the same view.
                        view.animate().setListener(null)
                        onEnd?.invoke()
                    }
                })
                .start()
        }

        // A width of 0 means the view is not laid out yet; post defers the start until after
        // layout. Height is not needed because pivotY is 0.
        if (view.width > 0) runAnim() else view.post { runAnim() }
    }

    /** Smooth dissolve into the island. */
    fun collapseToIsland(view: View, onEnd: () -> Unit) {
        view.animate().cancel()
        view.pivotX = view.width * 0.5f
        view.pivotY = 0f
        // The completed flag keeps onEnd to a single run if both the end and cancel callbacks
        // arrive.
        var completed = false
        fun finishOnce() {
            if (completed) return
            completed = true
            onEnd()
        }
        view.animate()
            .alpha(0f)
            .scaleX(0.42f)
            .scaleY(0.25f)
            .setDuration(240L)
            .setInterpolator(collapseInterpolator)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.animate().setListener(null)
                    finishOnce()
                }

                override fun onAnimationCancel(animation: Animator) {
                    view.animate().setListener(null)
                    finishOnce()
                }
            })
            .start()
    }

    /** Morph from the center pill into the chat card (Dynamic Island glitch feel). */
    fun expandFromCompact(
        card: View,
        compactW: Int,
        compactH: Int,
        startOffsetY: Float = 0f,
        onStarted: (() -> Unit)? = null,
        onEnd: (() -> Unit)? = null,
    ) {
        card.animate().cancel()
        card.alpha = 0f
        fun runAnim() {
            card.pivotX = card.width * 0.5f
            card.pivotY = 0f
            card.translationY = startOffsetY
            // The start scale is the pill size over the card size, clamped. A 200 px pill on a 400
            // px card gives 0.5; a 100 px pill gives 0.25, raised to 0.3. maxOf(1, …) avoids
            // dividing by zero.
            card.scaleX = (compactW.toFloat() / maxOf(1, card.width)).coerceIn(0.3f, 0.68f)
            card.scaleY = (compactH.toFloat() / maxOf(1, card.height)).coerceIn(0.14f, 0.42f)
            card.alpha = 0.05f
            // onStarted fires after the shrunken start state is set, so the caller can hide the
            // pill without a frame where both are full size.
            onStarted?.invoke()
            card.animate()
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(320L)
                .setInterpolator(compactExpandInterpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        card.animate().setListener(null)
                        onEnd?.invoke()
                    }
                })
                .start()
        }
        // Both dimensions are checked here because scaleY divides by the height.
        if (card.width > 0 && card.height > 0) runAnim() else card.post { runAnim() }
    }

    /** Shrink chat card back into the center pill. */
    fun collapseToCompact(
        card: View,
        compactW: Int,
        compactH: Int,
        endOffsetY: Float = 0f,
        onRevealPill: () -> Unit,
        onEnd: () -> Unit,
    ) {
        card.animate().cancel()
        card.pivotX = card.width * 0.5f
        card.pivotY = 0f
        var revealed = false
        fun revealOnce() {
            if (revealed) return
            revealed = true
            onRevealPill()
        }
        val revealRunnable = Runnable { revealOnce() }
        // Reveals the pill 105 ms into the 220 ms collapse, so it appears while the card is still
        // shrinking.
        card.postDelayed(revealRunnable, 105L)
        var completed = false
        fun finishOnce() {
            // Cancels the pending reveal and reveals at once if needed, so onRevealPill runs at
            // most once and always before onEnd.
            card.removeCallbacks(revealRunnable)
            revealOnce()
            if (completed) return
            completed = true
            onEnd()
        }
        // The same ratios and clamps as expandFromCompact, so the collapse lands on that method's
        // start state.
        val targetSx = (compactW.toFloat() / maxOf(1, card.width)).coerceIn(0.3f, 0.68f)
        val targetSy = (compactH.toFloat() / maxOf(1, card.height)).coerceIn(0.14f, 0.42f)
        card.animate()
            .translationY(endOffsetY)
            .scaleX(targetSx)
            .scaleY(targetSy)
            .alpha(0f)
            .setDuration(220L)
            .setInterpolator(compactCollapseInterpolator)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    card.animate().setListener(null)
                    finishOnce()
                }

                override fun onAnimationCancel(animation: Animator) {
                    card.animate().setListener(null)
                    finishOnce()
                }
            })
            .start()
    }

    /** Pill settles gently into place. */
    fun settlePill(pill: View) {
        pill.animate().cancel()
        pill.visibility = View.VISIBLE
        fun runAnim() {
            pill.pivotX = pill.width * 0.5f
            pill.pivotY = pill.height * 0.5f
            // Keep the pill's captured center; do not combine slide translations with scale.
            pill.translationX = 0f
            pill.translationY = 0f
            pill.alpha = 0f
            // Starts 5% oversized and transparent, then shrinks to its natural size while fading
            // in.
            pill.scaleX = 1.05f
            pill.scaleY = 1.05f
            pill.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(160L)
                .setInterpolator(expandInterpolator)
                .setListener(null)
                .start()
        }
        // Only the width is checked, though pivotY also reads the height.
        if (pill.width > 0) runAnim() else pill.post { runAnim() }
    }

    /** Gentle scale-pop for action feedback. */
    fun pulseScale(view: View) {
        view.animate().cancel()
        view.pivotX = view.width * 0.5f
        view.pivotY = view.height * 0.5f
        // Grows 3.5% over 130 ms, then the end action eases back to 1 over 190 ms. The end action
        // runs only on a normal finish, so cancelling mid-pulse leaves the view enlarged until
        // another animation resets it.
        view.animate()
            .scaleX(1.035f)
            .scaleY(1.035f)
            .setDuration(130L)
            .withEndAction {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(190L)
                    .setInterpolator(expandInterpolator)
                    .start()
            }
            .start()
    }
}
