/*
 * Works out the offset of a dragged tab from the finger, maps that offset to a tab index, and
 * moves a TabDragFrame toward the target one spring step per call. Each tab is width wide, and
 * slot zero starts at offset zero.
 */
package com.ixlavio.cleos.glass

import kotlin.math.abs

internal object TabDragMotion {
    /**
     * Centers a slot under the finger; e.g. finger 150, inset 10, width 80, count 3 gives
     * 150-10-40 = 100, inside 0..160. A count below 1 leaves an empty range, and coerceIn throws.
     */
    fun target(finger: Float, inset: Float, width: Float, count: Int): Float =
        (finger - inset - width / 2f).coerceIn(0f, (count - 1) * width)

    /**
     * Rounds to the nearest slot: position 100 and width 80 give (100+40)/80 = 1.75, which
     * truncates to index 1.
     */
    fun index(position: Float, width: Float, count: Int): Int =
        (((position + width / 2f) / width).toInt()).coerceIn(0, count - 1)

    /**
     * Both limits must hold, so a frame that passes the target at speed does not count as settled.
     */
    fun atRest(frame: TabDragFrame, target: Float): Boolean =
        abs(frame.position - target) < .1f && abs(frame.velocity) < .5f

    fun stretch(velocity: Float, width: Float): Float =
        (abs(velocity) * .012f).coerceAtMost(width * .28f)

    // One step of a critically damped spring; velocity drops to zero when the result is clamped at an edge.
    fun follow(frame: TabDragFrame, target: Float, max: Float, seconds: Float): TabDragFrame {
        // Throws IllegalArgumentException for negative or non-finite arguments, NaN included; the
        // frame's own values are not checked.
        require(max >= 0f && max.isFinite() && target.isFinite() && seconds.isFinite() && seconds >= 0f)
        val clampedTarget = target.coerceIn(0f, max)
        val position = frame.position.coerceIn(0f, max)
        // Caps the step at 50 ms, so a long frame gap shrinks the error by at most exp(-1.6),
        // about 0.2.
        val dt = seconds.coerceAtMost(.05f)
        val omega = 32f
        val error = position - clampedTarget
        val c1 = frame.velocity + omega * error
        val decay = kotlin.math.exp(-omega * dt)
        // Closed-form x = target + (e + c1·t)·e^(-omega·t); the velocity below is its derivative.
        val raw = clampedTarget + (error + c1 * dt) * decay
        val next = raw.coerceIn(0f, max)
        val nextVelocity = if (next != raw) {
            0f
        } else {
            (frame.velocity - omega * c1 * dt) * decay
        }
        return TabDragFrame(next, nextVelocity)
    }
}
