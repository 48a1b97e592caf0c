/*
 * Shared motion constants for the home token UI: easing curves, press, digit, pulse and dropdown
 * settings.
 */
package com.ixlavio.cleos.ui.home

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object TokenMotionTokens {
    /**
     * Both y control points are 1, so this curve eases out without overshooting 1.
     */
    val EaseSmoothOut = CubicBezierEasing(.22f, 1f, .36f, 1f)
    // 数字滚动只保留位移的一小段弹簧。
    val DigitEase = CubicBezierEasing(.34f, 1.45f, .64f, 1f)

    const val PressScale = .95f
    const val PressDurationMs = 150

    /**
     * Values ending in Ms are Int milliseconds, and distances and blur are in dp.
     */
    const val DigitDurationMs = 500
    const val DigitStaggerMs = 70
    val DigitDistanceDp = 8.dp
    val DigitBlurDp = 2.dp

    const val PulseSweepMs = 2_400
    val PulseColor = Color(0xFFEC4A4A)

    const val DropdownPreScale = .97f
    const val DropdownClosingScale = .99f
    const val DropdownOpenMs = 250
    const val DropdownCloseMs = 150
}
