/*
 * Jumps a drag offset straight to the current drag value, without animation.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapDragOffset1(
    dragOffset: Animatable<Float, AnimationVector1D>,
    currentDrag: Float,
) {
    // Cancels any running spring on this Animatable.
    dragOffset.snapTo(currentDrag)
}
