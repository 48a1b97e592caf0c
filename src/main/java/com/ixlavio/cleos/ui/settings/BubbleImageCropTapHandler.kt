/*
 * Maps a tap on the preview back to a pixel of the original bitmap. If that pixel lies inside the
 * bitmap and is not fully transparent, its row-major index becomes the background seed and removal
 * is enabled. Taps outside the fitted image or on transparent pixels change nothing.
 */
package com.ixlavio.cleos.ui.settings

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class BubbleImageCropTapHandler(
    private val removalOpen: MutableState<Boolean>,
    private val original: Bitmap,
    private val previewSize: MutableState<IntSize>,
    private val backgroundSeed: MutableState<Int?>,
    private val removalEnabled: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // removalOpen is read once when the block starts, not on each tap; when it is false no tap
        // detector is installed.
        if (!removalOpen.value) return
        detectTapGestures { point ->
                handleTap(original, previewSize, backgroundSeed, removalEnabled, point)
            }
    }

    companion object {
        fun handleTap(
            original: Bitmap,
            previewSize: MutableState<IntSize>,
            backgroundSeed: MutableState<Int?>,
            removalEnabled: MutableState<Boolean>,
            point: Offset,
        ) {
            val size = previewSize.value
            // The bitmap is shown fitted and centred in the preview; map the tap back to bitmap pixels.
            val displayScale =
                minOf(
                    size.width.toFloat() / original.width,
                    size.height.toFloat() / original.height
                )
            // toInt truncates toward zero, so results between -1 and 0 also map to column 0, and
            // the same holds for rows.
            val x = ((point.x - (size.width - original.width * displayScale) / 2f) / displayScale)
                .toInt()
            val y =
                ((point.y - (size.height - original.height * displayScale) / 2f) / displayScale)
                    .toInt()
            // Only opaque pixels inside the bitmap can serve as the removal seed.
            if (x !in 0 until original.width ||
                y !in 0 until original.height ||
                original.getPixel(x, y) ushr 24 == 0
            ) {
                return
            }
            // Row-major index: pixel (150, 10) in a 300-wide bitmap gives 10 * 300 + 150 = 3150.
            backgroundSeed.value = y * original.width + x
            removalEnabled.value = true
        }
    }
}
