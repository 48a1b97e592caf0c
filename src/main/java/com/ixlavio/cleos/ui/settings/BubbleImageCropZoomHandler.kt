/*
 * Handles pinch and drag gestures on the crop preview. Each transform event multiplies zoom by the
 * gesture factor and keeps it within 0.25 to 20. It then scales pan by k, the ratio of fitScale
 * after the change to fitScale before it, around the gesture centroid. Finally it adds the pan
 * delta and clamps the result with clampPan.
 */
package com.ixlavio.cleos.ui.settings

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class BubbleImageCropZoomHandler(
    private val original: Bitmap,
    private val size: MutableState<IntSize>,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, delta, factor, _ ->
            handleZoom(original, this@BubbleImageCropZoomHandler.size, zoom, pan, centroid, delta, factor)
        }
    }

    companion object {
        fun handleZoom(
            original: Bitmap,
            size: MutableState<IntSize>,
            zoom: MutableFloatState,
            pan: MutableState<Offset>,
            centroid: Offset,
            delta: Offset,
            factor: Float
        ) {
            val before = original.fitScale(size.value, zoom.floatValue)
            // Example: zoom 10 with factor 3 gives 30, which is held at 20.
            zoom.floatValue = (zoom.floatValue * factor).coerceIn(0.25f, 20f)
            // The divisor is held at 0.0001 or more so a zero fit scale before the change cannot
            // cause a division by zero.
            val k = original.fitScale(size.value, zoom.floatValue) / before.coerceAtLeast(0.0001f)
            // Pan is measured from this centre: with pan 0, a centroid 100 px right of centre and
            // k 2, the new pan is -100 px before the delta is added.
            val center = Offset(size.value.width / 2f, size.value.height / 2f)
            // Keep the point under the gesture centroid fixed while scaling, then apply the pan delta.
            pan.value =
                original.clampPan(
                    size.value,
                    zoom.floatValue,
                    ((pan.value + center - centroid) * k + centroid - center) + delta
                )
        }
    }
}
