/*
 * Springs a released drag offset back to 0 with a softer spring than releaseDragSpringFast.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun releaseDragSpringSoft1(dragOffset: Animatable<Float, AnimationVector1D>) {
    // Starts from the current value and velocity.
    dragOffset.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.78f,
            stiffness = 420f,
        ),
    )
}
