package com.ixlavio.cleos.ui.common

/**
 * Direction-accumulating show/hide policy for tab navigation chrome.
 *
 * [scroll] expects consumed nested-scroll deltas rather than raw input.
 */
class TabBarScrollPolicy(
    private val threshold: Float,
) {
    init {
        // Rejects zero, negative, NaN and infinite thresholds with IllegalArgumentException.
        require(threshold > 0f && threshold.isFinite())
    }

    /** `true` after consumed downward motion has accumulated [threshold] pixels. */
    var hidden: Boolean = false
        private set

    /** Direction confirmation in px: negative means downward, positive means upward. */
    private var travel = 0f

    /** Shows the rail and forgets any accumulated travel. */
    fun show() {
        hidden = false
        travel = 0f
    }

    /** Feed the scrolling vertical child's consumed nested-scroll delta. */
    fun scroll(consumedY: Float, atTop: Boolean) {
        // Checked before the delta filter, so being at the top shows the rail even for a zero
        // delta.
        if (atTop) {
            show()
            return
        }
        // Ignore zero and non-finite deltas. Finite opposite directions share this path so
        // that a reversal cancels earlier travel.
        if (!consumedY.isFinite() || consumedY == 0f) return

        val direction = travel * consumedY
        // A negative product means the direction reversed.
        if (direction < 0f) travel = 0f

        // Large opposite deltas first cancel earlier travel and, once travel reaches zero, can
        // accumulate in the new direction within the same callback.
        travel = (travel + consumedY).coerceIn(-threshold, threshold)
        // With threshold 50, deltas of -20, -20 and -20 give travel -20, -40, then -50 after
        // clamping, which hides the rail.
        if (travel <= -threshold) hidden = true
        if (travel >= threshold) hidden = false
    }
}
