/*
 * Turns press and focus interactions from the given source into feedback for round controls. Both
 * are collected as Compose state: press drives an animated scale applied through a graphics layer,
 * and focus adds a ring after it. Nothing changes unless interactions are emitted into that
 * source.
 */
package com.ixlavio.cleos.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.glass.LocalGlassPalette

/**
 * Pressed / keyboard-focus feedback for round controls: the control scales
 * down while pressed (animated), and a circular content-coloured ring is
 * drawn while it has focus.
 */
@Composable
fun Modifier.circularPressFeedback(interaction: InteractionSource): Modifier {
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Pressing shrinks the control to 0.92 in 85 ms, and release returns it to 1 in 140 ms.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.92f else 1f,
        animationSpec = tween(durationMillis = if (pressed) 85 else 140),
        label = "circular press scale",
    )
    // Called on the receiver, so the caller's chain is kept; this scale changes drawing only, not
    // layout size.
    val pressedScale = graphicsLayer { scaleX = scale; scaleY = scale }
    return pressedScale.then(
        if (focused) Modifier.border(2.dp, LocalGlassPalette.current.content, CircleShape)
        else Modifier,
    )
}
