/*
 * Slides the notification's offset to its off-screen target, then calls the latest dismiss
 * callback.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

// Animate a locked notification off-screen, then dismiss it.
internal suspend fun animateSwipeDismiss(offsetX: Animatable<Float, AnimationVector1D>, targetX: Float, currentOnDismiss: State<() -> Unit>) {
    // animateTo suspends through the 160 ms tween; if it is cancelled it throws, and dismiss never
    // runs.
    offsetX.animateTo(targetX, tween(160))
    currentOnDismiss.value.invoke()
}
