/*
 * Shows one stored image full-screen on black, with pinch zoom, drag pan, double-tap zoom toggle,
 * and a single tap that leaves the screen. Two gesture handlers write to shared scale and offset
 * state, and the image's graphics layer reads that state to draw the transform.
 */
package com.ixlavio.cleos.ui.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.ixlavio.cleos.ui.common.appContainer

@Composable
fun ImageViewerScreen(file: String, onBack: () -> Unit) {
    val container = appContainer()
    val scale = remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                detectTransformGestures { _, pan, zoom, _ ->
                    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
                    offset = if (scale.floatValue == 1f) Offset.Zero else offset + pan
                }
            }
            .pointerInput(Unit) {
                // A double tap toggles between fitted (1) and 2.5x and clears any pan. Because
                // onDoubleTap is set, onTap fires only once the double-tap window has passed.
                detectTapGestures(
                    onDoubleTap = {
                        scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
                        offset = Offset.Zero
                    },
                    onTap = { onBack() },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = container.images.file(file),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling uses the layer's default center pivot, and the translation applies
                    // the accumulated pan in pixels.
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.x
                    translationY = offset.y
                },
            contentScale = ContentScale.Fit,
        )
    }
}
