package com.ixlavio.cleos.glass

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Ticks when the tab under a drag changes. Nothing fires while not dragging,
// or for the first value, which only records the starting tab.
internal class TabSelectionHaptics(
    private val last: Ref.IntRef,
    private val haptics: HapticFeedback,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (h, d) = value
        // -1 means no tab has been recorded yet, so the first value never ticks.
        if (d && last.element != -1 && h != last.element) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        // Recorded even when not dragging, so a drag ticks only when it leaves its starting tab.
        last.element = h
    }
}
