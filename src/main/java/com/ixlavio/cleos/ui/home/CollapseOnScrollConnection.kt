package com.ixlavio.cleos.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs

/**
 * Collapses the expanded row on a deliberate vertical user drag. After a collapse caused by an
 * upward drag, the vertical scroll and fling are swallowed for a short window so the closing
 * gesture does not also scroll the list.
 */
class CollapseOnScrollConnection(
    private val taRowExpanded: MutableState<Boolean>,
) : NestedScrollConnection {
    /**
     * Deadline in System.nanoTime units; read only while swallowingCollapseUp is true.
     */
    private var collapseSwallowDeadlineNs = 0L
    private var swallowingCollapseUp = false

    /**
     * While the row is expanded, a dominant vertical user drag collapses it. An upward drag
     * (delta.y < 0) additionally consumes its vertical part and starts the swallow window.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        val nowNs = System.nanoTime()
        if (source == NestedScrollSource.UserInput) {
            // Require a real dominant-axis drag (|dy| > 6 && |dy| > |dx|) so near-vertical
            // jitter does not collapse the row.
            val dy = available.y
            if (taRowExpanded.value && abs(dy) > 6f && abs(dy) > abs(available.x)) {
                taRowExpanded.value = false
                if (dy < 0f) {
                    swallowingCollapseUp = true
                    // 1.2 s window: a collapse at t = 5.0 s swallows upward drags until t = 6.2 s.
                    collapseSwallowDeadlineNs = nowNs + 1_200_000_000L
                    // Consuming all of dy leaves nothing for the list, so the closing drag does
                    // not scroll it.
                    return Offset(0f, dy)
                }
                // A downward collapse consumes nothing, so the list may scroll with it.
                return Offset.Zero
            }
            if (swallowingCollapseUp) {
                when {
                    nowNs >= collapseSwallowDeadlineNs -> {
                        swallowingCollapseUp = false
                    }
                    // A clear downward drag ends the swallow immediately.
                    dy > 12f -> {
                        swallowingCollapseUp = false
                    }
                    // Inside the window, upward mostly-vertical drags stay consumed;
                    // sideways-dominant ones pass through.
                    dy < 0f && abs(dy) >= abs(available.x) -> {
                        return Offset(0f, dy)
                    }
                }
            }
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (swallowingCollapseUp) {
            // The flag is cleared either way, so the first fling always ends the window.
            val shouldSwallow = System.nanoTime() < collapseSwallowDeadlineNs
            swallowingCollapseUp = false
            // Only upward velocity is swallowed; a downward fling still reaches the list.
            if (shouldSwallow && available.y < 0f) return Velocity(0f, available.y)
        }
        return Velocity.Zero
    }
}
