package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Damping 0.78 is below 1, so the card overshoots zero slightly before settling.
 */
internal suspend fun resetOffsetToZero(offsetX: Animatable<Float, AnimationVector1D>) {
    // Spring the card back to its resting position
    offsetX.animateTo(
        0f,
        spring(dampingRatio = 0.78f, stiffness = 460f),
    )
}
