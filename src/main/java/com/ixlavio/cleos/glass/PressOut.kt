/*
 * Springs the held amount back to 0, with lower stiffness than pressIn so the release settles more
 * slowly.
 */
package com.ixlavio.cleos.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun pressOut(held: Animatable<Float, AnimationVector1D>) {
    held.animateTo(0f, spring(0.5f, 300f))
}
