/*
 * Shared constants for the weather screen's motion: durations in milliseconds, easing curves,
 * slide distances, blur radii, a press scale, and translucent colors. Callers read these values
 * directly, so changing one here changes that animation wherever it is used.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Weather-motion-only tokens. */
object WxMotionTokens {
    // ms
    const val PressDurMs = 150; const val TextMorphDurMs = 180; const val TextSwapDurMs = 150
    const val TabsDurMs = 250; const val DigitDurMs = 500; const val DigitStaggerMs = 70
    const val SkyFadeMs = 700; const val RainDurMs = 800; const val FlashDurMs = 7000
    const val SpinDurMs = 30000; const val DriftDurMs = 16000; const val FloatDurMs = 4000
    const val DropDurMs = 1100; const val IconSwapDurMs = 250
    // curves + shape
    val iconSwapEase: Easing = FastOutSlowInEasing; const val IconSwapStartScale = 0.25f; val iconSwapBlur
        = 2.dp
    /**
     * Same curve as tabsEase and easeSmoothOut: a fast start with a long, gentle settle.
     */
    val textMorphEase = CubicBezierEasing(.22f, 1f, .36f, 1f); val textMorphBlur = 2.dp
    /**
     * Control points with y at 1.45 lift the curve above 1, so digits overshoot their end position
     * and then settle back.
     */
    val digitEase = CubicBezierEasing(.34f, 1.45f, .64f, 1f); val digitDistance = 8.dp; val digitBlur
        = 2.dp
    val textSwapEase: Easing = FastOutSlowInEasing; val textSwapDistance = 4.dp; val textSwapBlur = 2.dp
    val tabsEase = CubicBezierEasing(.22f, 1f, .36f, 1f)
    /**
     * A pressed element is drawn at 99% of its size, which is a 1% shrink.
     */
    const val PressScale = 0.99f
    val easeSmoothOut = CubicBezierEasing(.22f, 1f, .36f, 1f)
    val driftDistance = 18.dp; val floatDistance = 3.dp
    // colors
    val sunColor = Color(0xFFFFD75E); val mutedText = Color.White.copy(alpha = .8f)
    /**
     * Both colors use partial alpha over whatever is beneath them: the pill is white at 20% and
     * the bar is black at 16%.
     */
    val tabsBarBg = Color.Black.copy(alpha = .16f); val tabsPillBg = Color.White.copy(alpha = .20f)
    val tabsMuted = Color.White.copy(alpha = .78f)
}
