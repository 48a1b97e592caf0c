package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Spring a locked notification back to rest without dismissing it.
internal suspend fun animateSwipeReset(offsetX: Animatable<Float, AnimationVector1D>) {
    // A damping ratio below 1 lets the notification overshoot rest slightly before settling.
    offsetX.animateTo(0f, spring(dampingRatio = 0.78f, stiffness = 460f))
}
