/*
 * Springs a drag offset back to 0 with settings identical to releaseDragSpringSoft1 and
 * releaseDragSpringSoft2.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun releaseDragSpringSoft3(dragOffset: Animatable<Float, AnimationVector1D>) {
    // Less overshoot than the fast spring's 0.72 damping.
    dragOffset.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.78f,
            stiffness = 420f,
        ),
    )
}
