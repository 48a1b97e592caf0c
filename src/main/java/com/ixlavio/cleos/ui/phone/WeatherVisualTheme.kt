/*
 * Holds the sky colours and border alpha resolveVisualTheme returns.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.ui.graphics.Color

data class WeatherVisualTheme(
    val skyTop: Color,
    val skyMid: Color,
    val skyBottom: Color,
    val borderAlpha: Float,
)
