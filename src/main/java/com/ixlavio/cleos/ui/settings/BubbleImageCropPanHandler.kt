/*
 * Turns drag gestures into changes of the crop frame's size: frameWidth and frameHeight are
 * fractions of the preview size, and each drag step grows or shrinks them along the drag, keeps
 * them within limits, then passes the current pan back through clampPan with the preview size and
 * zoom.
 */
package com.ixlavio.cleos.ui.settings

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal class BubbleImageCropPanHandler(
    private val horizontal: Int,
    private val minimumPx: Float,
    private val vertical: Int,
    private val frameWidth: MutableFloatState,
    private val size: MutableState<IntSize>,
    private val frameHeight: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val original: Bitmap,
    private val zoom: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, delta ->
            change.consume()
            // Each drag pixel adds 2 * horizontal / width to the fraction, so with width 1000,
            // horizontal 1 and delta.x 10 the width grows by 0.02. The lower bound is minimumPx as
            // a fraction of the width, capped at 0.9 so it never exceeds the upper bound and
            // coerceIn always gets a valid range.
            frameWidth.floatValue =
                (frameWidth.floatValue + horizontal * 2f * delta.x / this@BubbleImageCropPanHandler.size.value.width)
                    .coerceIn((minimumPx / this@BubbleImageCropPanHandler.size.value.width).coerceAtMost(0.9f), 0.9f)
            // The same rule on the vertical axis, using vertical, delta.y and the preview height.
            frameHeight.floatValue =
                (frameHeight.floatValue + vertical * 2f * delta.y / this@BubbleImageCropPanHandler.size.value.height)
                    .coerceIn((minimumPx / this@BubbleImageCropPanHandler.size.value.height).coerceAtMost(0.9f), 0.9f)
            pan.value = original.clampPan(this@BubbleImageCropPanHandler.size.value, zoom.floatValue, pan.value)
        }
    }
}
