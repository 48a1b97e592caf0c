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
    val IconSwapEase: Easing = FastOutSlowInEasing; const val IconSwapStartScale = 0.25f; val IconSwapBlur
        = 2.dp
    /**
     * Same curve as TabsEase and EaseSmoothOut: a fast start with a long, gentle settle.
     */
    val TextMorphEase = CubicBezierEasing(.22f, 1f, .36f, 1f); val TextMorphBlur = 2.dp
    /**
     * The 1.45 y-control point exceeds 1, so digits overshoot slightly before settling.
     */
    val DigitEase = CubicBezierEasing(.34f, 1.45f, .64f, 1f); val DigitDistance = 8.dp; val DigitBlur
        = 2.dp
    val TextSwapEase: Easing = FastOutSlowInEasing; val TextSwapDistance = 4.dp; val TextSwapBlur = 2.dp
    val TabsEase = CubicBezierEasing(.22f, 1f, .36f, 1f)
    /**
     * Pressed elements shrink to 99% of their size.
     */
    const val PressScale = 0.99f
    val EaseSmoothOut = CubicBezierEasing(.22f, 1f, .36f, 1f)
    val DriftDistance = 18.dp; val FloatDistance = 3.dp
    // colors
    val SunColor = Color(0xFFFFD75E); val MutedText = Color.White.copy(alpha = .8f)
    /**
     * Translucent overlays; the pill is lighter so it stands out against the bar.
     */
    val TabsBarBg = Color.Black.copy(alpha = .16f); val TabsPillBg = Color.White.copy(alpha = .20f)
    val TabsMuted = Color.White.copy(alpha = .78f)
}
