package com.ixlavio.cleos.ui.common

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

private object GlassTextFieldMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Label and supporting text are measured loosely with unbounded height; the box gets
        // the height left over after them, so it fills (not overflows) the field when bounded.
        val loose = constraints.copy(minWidth = 0, minHeight = 0, maxHeight = Constraints.Infinity)
        val labelP = measurables.firstOrNull { it.layoutId == "label" }?.measure(loose)
        val supportP = measurables.firstOrNull { it.layoutId == "supporting" }?.measure(loose)
        val gap = 6.dp.roundToPx()
        // Each present label or supporting text adds its height plus one gap. For example, label
        // 20, supporting 16 and gap 6 give 48.
        val padding = (labelP?.height?.plus(gap) ?: 0) + (supportP?.height?.plus(gap) ?: 0)

        val boxMinHeight = (constraints.minHeight - padding).coerceAtLeast(0)
        val boxMaxHeight = if (constraints.hasBoundedHeight) {
            (constraints.maxHeight - padding).coerceAtLeast(boxMinHeight)
        } else {
            Constraints.Infinity
        }
        // A "box" child is required, or first throws. Keeping max at least min keeps Constraints
        // valid.
        val boxP = measurables.first { it.layoutId == "box" }
            .measure(constraints.copy(minHeight = boxMinHeight, maxHeight = boxMaxHeight))

        val width = boxP.width
        val height = padding + boxP.height
        return layout(width, height) {
            var y = 0
            // With the numbers above and a 48 px box, the box sits at y 26 and the supporting text
            // at 80.
            labelP?.let { it.placeRelative(0, y); y += it.height + gap }
            boxP.placeRelative(0, y)
            y += boxP.height + gap
            supportP?.placeRelative(0, y)
        }
    }
}
