package com.ixlavio.cleos.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One complete specification of a glass surface. Every parameter lerps
 * between styles so surfaces morph smoothly.
 */
data class GlassStyle(
    val blur: Dp,
    val refraction: Dp,
    val bevel: Dp,
    val dispersion: Float,
    val tint: Color,
    val saturation: Float,
    val lift: Float,
    val highlight: Float,
    val rimWidth: Dp = 1.2.dp,
    val shadowAlpha: Float,
    val shadowRadius: Dp = 18.dp,
    val shadowOffsetY: Dp = 6.dp,
    val zoom: Float = 1f,
)
