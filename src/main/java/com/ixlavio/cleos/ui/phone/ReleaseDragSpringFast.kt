/*
 * Springs a released drag offset back to 0, suspending until it settles or another animation
 * cancels it.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Snappy spring back to 0. */
internal suspend fun releaseDragSpringFast(dragOffset: Animatable<Float, AnimationVector1D>) {
    // Damping below 1 lets it overshoot 0 slightly.
    dragOffset.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.72f,
            stiffness = 460f,
        ),
    )
}
