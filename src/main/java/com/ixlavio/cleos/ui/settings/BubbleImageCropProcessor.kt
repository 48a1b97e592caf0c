/*
 * Copies every pixel of the original bitmap into an ARGB int array and passes it to
 * BubbleBackgroundRemoval with the seed index and tolerance. It then builds a new ARGB_8888 bitmap
 * of the same size from the result, leaving the original untouched.
 */
package com.ixlavio.cleos.ui.settings

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import com.ixlavio.cleos.data.BubbleBackgroundRemoval
import kotlin.math.roundToInt

internal class BubbleImageCropProcessor(
    private val original: Bitmap,
    private val seed: Int?,
    private val tolerance: MutableFloatState
) {
    fun process(): Bitmap {
        val w = original.width
        val h = original.height
        val pixels = IntArray(w * h)
        original.getPixels(pixels, 0, w, 0, 0, w, h)
        // The tolerance is rounded half up, so 12.5 becomes 13.
        val result = BubbleBackgroundRemoval
            .remove(pixels, w, h, seed, tolerance.floatValue.roundToInt())
        return Bitmap.createBitmap(result, w, h, Bitmap.Config.ARGB_8888)
    }
}
