/*
 * Springs the held amount up to 1, suspending until the animation settles or is interrupted by
 * another animateTo.
 */
package com.ixlavio.cleos.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun pressIn(held: Animatable<Float, AnimationVector1D>) {
    held.animateTo(1f, spring(0.55f, 420f))
}
