package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snaps the drag offset to the current drag value. */
internal suspend fun snapDragOffset2(
    dragOffset: Animatable<Float, AnimationVector1D>,
    currentDrag: Float,
) {
    // Cancels any running animation first, so the offset equals currentDrag immediately.
    dragOffset.snapTo(currentDrag)
}
