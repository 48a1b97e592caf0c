package com.ixlavio.cleos.ui.settings

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Crops a picture for the bubbles: pinch or drag the picture, drag the frame's edge handles to size the
 * frame (centred), and with "去背景" open tap the background to clear it (or clear it from the borders).
 * [onDone] gets the part of the picture inside the frame.
 */
@Composable
internal fun BubbleImageCropDialog(original: Bitmap, onDismiss: () -> Unit, onDone: (Bitmap) -> Unit) {
    val palette = LocalGlassPalette.current
    val size = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val frameWidth = remember { mutableFloatStateOf(0.8f) }
    val frameHeight = remember { mutableFloatStateOf(0.8f) }
    val removalOpen = remember { mutableStateOf(false) }
    val removalEnabled = remember { mutableStateOf(false) }
    val seed = remember { mutableStateOf<Int?>(null) }
    val tolerance = remember { mutableFloatStateOf(24f) }
    val minimumPx = with(LocalDensity.current) { 32.dp.toPx() }
    val shown by produceState(original, removalEnabled.value, seed.value, tolerance.floatValue) {
        value = if (!removalEnabled.value) original
            else withContext(Dispatchers.Default) { BubbleImageCropProcessor(original, seed.value, tolerance).process() }
    }
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("裁剪小图") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().height(260.dp).onSizeChanged { size.value = it }
                    .pointerInput(original, remember(original) { BubbleImageCropZoomHandler(original, size, zoom, pan) })
                    .pointerInput(original, removalOpen.value, remember(original, removalOpen.value) { BubbleImageCropTapHandler(removalOpen, original, size, seed, removalEnabled) })) {
                    Canvas(Modifier.fillMaxSize()) {
                        val scale = original.fitScale(size.value, zoom.floatValue)
                        translate(this.size.width / 2f + pan.value.x - original.width * scale / 2f,
                            this.size.height / 2f + pan.value.y - original.height * scale / 2f) {
                            drawImage(shown.asImageBitmap(), dstSize = IntSize((original.width * scale).roundToInt(),
                                (original.height * scale).roundToInt()))
                        }
                    }
                    val density = LocalDensity.current
                    with(density) {
                        Box(Modifier.align(Alignment.Center).size((size.value.width * frameWidth.floatValue).toDp(),
                            (size.value.height * frameHeight.floatValue).toDp()).border(2.dp, Color.White))
                    }
                    // The edge handles: left/right size the width, top/bottom the height.
                    listOf(Alignment.CenterStart to (-1 to 0), Alignment.CenterEnd to (1 to 0),
                        Alignment.TopCenter to (0 to -1), Alignment.BottomCenter to (0 to 1)).forEach { (at, way) ->
                        val (h, v) = way
                        val offset = IntOffset((-h * size.value.width * (1 - frameWidth.floatValue) / 2f).roundToInt(),
                            (-v * size.value.height * (1 - frameHeight.floatValue) / 2f).roundToInt())
                        Box(Modifier.align(at).offset { offset }.size(28.dp).border(2.dp, palette.accent)
                            .pointerInput(h, v, remember(original, h, v) { BubbleImageCropPanHandler(h, minimumPx, v, frameWidth, size, frameHeight, pan, original, zoom) }))
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("去背景", removalOpen.value) { removalOpen.value = !removalOpen.value }
                    if (removalOpen.value) {
                        Chip("从边缘去", removalEnabled.value && seed.value == null) { seed.value = null; removalEnabled.value = true }
                        Chip("还原", !removalEnabled.value) { removalEnabled.value = false; seed.value = null }
                    }
                }
                if (removalOpen.value) {
                    Text("点图里的背景色清掉它；容差 ${tolerance.floatValue.roundToInt()}", color = palette.contentSecondary, fontSize = 12.sp)
                    Slider(tolerance.floatValue, { tolerance.floatValue = it }, valueRange = 0f..128f)
                }
            }
        },
        confirmButton = {
            GlassDialogPill("用这张", {
                onDone(cropped(shown, size.value, zoom.floatValue, pan.value, frameWidth.floatValue, frameHeight.floatValue))
            }, enabled = size.value != IntSize.Zero, primary = true)
        },
        dismissButton = { GlassDialogPill("取消", onDismiss) },
    )
}

/** The part of [bitmap] under the centred frame ([frameWidth] × [frameHeight] of the preview [size]). */
internal fun cropped(bitmap: Bitmap, size: IntSize, zoom: Float, pan: Offset, frameWidth: Float, frameHeight: Float): Bitmap {
    val scale = bitmap.fitScale(size, zoom)
    // Preview point p shows bitmap pixel (p - centre - pan) / scale + bitmap centre.
    fun x(p: Float) = ((p - size.width / 2f - pan.x) / scale + bitmap.width / 2f).roundToInt().coerceIn(0, bitmap.width)
    fun y(p: Float) = ((p - size.height / 2f - pan.y) / scale + bitmap.height / 2f).roundToInt().coerceIn(0, bitmap.height)
    val left = x(size.width * (1 - frameWidth) / 2f)
    val top = y(size.height * (1 - frameHeight) / 2f)
    val right = x(size.width * (1 + frameWidth) / 2f)
    val bottom = y(size.height * (1 + frameHeight) / 2f)
    return Bitmap.createBitmap(bitmap, left, top, (right - left).coerceAtLeast(1).coerceAtMost(bitmap.width - left),
        (bottom - top).coerceAtLeast(1).coerceAtMost(bitmap.height - top))
}
