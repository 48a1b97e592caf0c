/*
 * Snaps the offset without animation to the holder's value as read at run time, and is launched
 * once per drag move.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetToCurrentXAfterDrag(
    offsetX: Animatable<Float, AnimationVector1D>,
    currentX: kotlin.jvm.internal.Ref.FloatRef,
) {
    offsetX.snapTo(currentX.element)
}
