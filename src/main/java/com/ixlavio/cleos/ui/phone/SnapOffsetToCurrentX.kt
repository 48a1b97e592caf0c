/*
 * Moves the offset at once, without animation, to the value the shared holder has when this
 * coroutine runs.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetToCurrentX(
    offsetX: Animatable<Float, AnimationVector1D>,
    currentX: kotlin.jvm.internal.Ref.FloatRef
) {
    offsetX.snapTo(currentX.element)
}
