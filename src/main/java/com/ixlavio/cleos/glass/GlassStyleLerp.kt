/*
 * Blends two GlassStyle values into a new one by interpolating every field at the same fraction t,
 * so one animated t can morph a whole glass surface.
 */
@file:JvmName("GlassStyleKt")

package com.ixlavio.cleos.glass

import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp

/**
 * Gives a at t = 0 and b at t = 1, and t is not clamped: a = 1, b = 3, t = 1.5 gives 4.
 */
private fun lerpFloat(a: Float, b: Float, t: Float) = a + (b - a) * t
private fun lerpDp(a: Dp, b: Dp, t: Float) = a + (b - a) * t

/**
 * The tint uses Compose's Color lerp, while the Dp and Float fields use the linear helpers above.
 */
fun lerp(a: GlassStyle, b: GlassStyle, t: Float) = GlassStyle(
    blur = lerpDp(a.blur, b.blur, t),
    refraction = lerpDp(a.refraction, b.refraction, t),
    bevel = lerpDp(a.bevel, b.bevel, t),
    dispersion = lerpFloat(a.dispersion, b.dispersion, t),
    tint = lerp(a.tint, b.tint, t),
    saturation = lerpFloat(a.saturation, b.saturation, t),
    lift = lerpFloat(a.lift, b.lift, t),
    highlight = lerpFloat(a.highlight, b.highlight, t),
    rimWidth = lerpDp(a.rimWidth, b.rimWidth, t),
    shadowAlpha = lerpFloat(a.shadowAlpha, b.shadowAlpha, t),
    shadowRadius = lerpDp(a.shadowRadius, b.shadowRadius, t),
    shadowOffsetY = lerpDp(a.shadowOffsetY, b.shadowOffsetY, t),
    zoom = lerpFloat(a.zoom, b.zoom, t),
)
