/*
 * Returns a released drag offset to 0 using the same 0.78 damping and 420 stiffness as
 * releaseDragSpringSoft1.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun releaseDragSpringSoft2(dragOffset: Animatable<Float, AnimationVector1D>) {
    // Suspends until settled or cancelled.
    dragOffset.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.78f,
            stiffness = 420f,
        ),
    )
}
