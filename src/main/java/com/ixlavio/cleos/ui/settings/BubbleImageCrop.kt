package com.ixlavio.cleos.ui.settings

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/** The scale the bitmap is drawn at in a preview of [size]: fitted inside it, times [zoom]. */
internal fun Bitmap.fitScale(size: IntSize, zoom: Float): Float =
    minOf(size.width.toFloat() / width, size.height.toFloat() / height) * zoom

/** [pan] limited so the zoomed bitmap never leaves a gap it could cover; a bitmap smaller than the preview stays centred. */
internal fun Bitmap.clampPan(size: IntSize, zoom: Float, pan: Offset): Offset {
    val scale = fitScale(size, zoom)
    val maxX = ((width * scale - size.width) / 2f).coerceAtLeast(0f)
    val maxY = ((height * scale - size.height) / 2f).coerceAtLeast(0f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}
