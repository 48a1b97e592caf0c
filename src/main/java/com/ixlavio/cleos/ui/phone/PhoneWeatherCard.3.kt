package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Animated sky backdrop: per-condition layers fade in and out as [skyKey]
 * changes, drawn on a canvas together with the drift, rain and flash loops.
 */
@Composable
private fun WxSkyBackdrop(skyKey: String, modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "wxSkyInfinite")
    val drift = infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(16_000, easing = FastOutSlowInEasing), RepeatMode.Reverse,
        ),
        label = "wxDrift",
    )
    // Runs 1f to 0f over 20.8 s against drift's 16 s, so the two drifts never move in lockstep;
    // each reverses instead of jumping back.
    val driftCool = infinite.animateFloat(
        initialValue = 1f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            tween(20_800, easing = FastOutSlowInEasing), RepeatMode.Reverse,
        ),
        label = "wxDriftCool",
    )
    // Linear speed with Restart wraps 1f back to 0f every 800 ms.
    val rainPhase = infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Restart),
        label = "wxRainPhase",
    )
    // One thunderclap per 7s cycle: a sharp primary flash, a quick dim afterglow,
    // a smaller secondary flash, then off.
    val flashAlpha = infinite.animateFloat(
        initialValue = 0f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            keyframes {
                // Both ends sit at 0f, so Restart loops without a visible jump.
                durationMillis = 7000
                0f at 0
                // The sky stays dark for the first 6020 ms; all flashes fit in the last 980 ms.
                0f at 6020
                0.40f at 6160
                0.08f at 6230
                0.30f at 6370
                0f at 7000
            },
            RepeatMode.Restart,
        ),
        label = "wxFlash",
    )
    // Each layer targets 1f only for its exact key; any other key, including an unknown one, fades
    // all four to 0f. A key change crossfades over 700 ms.
    val clearAlpha = animateFloatAsState(
        if (skyKey == "clear") 1f else 0f, tween(700, easing = FastOutSlowInEasing), label = "clearAlpha",
    )
    val cloudyAlpha = animateFloatAsState(
        if (skyKey == "cloudy") 1f else 0f, tween(700, easing = FastOutSlowInEasing), label = "cloudyAlpha",
    )
    val rainAlpha = animateFloatAsState(
        if (skyKey == "rain") 1f else 0f, tween(700, easing = FastOutSlowInEasing), label = "rainAlpha",
    )
    val stormAlpha = animateFloatAsState(
        if (skyKey == "storm") 1f else 0f, tween(700, easing = FastOutSlowInEasing), label = "stormAlpha",
    )

    // Deterministic raindrop layout — same x,y each run so the rain doesn't
    // shuffle on recomposition.
    val raindrops = remember {
        // Each Triple holds x and y as fractions of the canvas and a size in dp.
        listOf(
            Triple(0.08f, 0.12f, 16.dp), Triple(0.18f, 0.54f, 13.dp), Triple(0.27f, 0.31f, 18.dp),
            Triple(0.36f, 0.78f, 14.dp), Triple(0.45f, 0.19f, 17.dp), Triple(0.54f, 0.65f, 15.dp),
            Triple(0.63f, 0.42f, 19.dp), Triple(0.72f, 0.88f, 14.dp), Triple(0.81f, 0.25f, 16.dp),
            Triple(0.90f, 0.61f, 18.dp), Triple(0.14f, 0.89f, 15.dp), Triple(0.68f, 0.08f, 17.dp),
        )
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            // The States go in unread, so this body doesn't recompose every animation frame.
            wxSkyBackdropDraw(
                raindrops,
                drift,
                driftCool,
                clearAlpha,
                cloudyAlpha,
                rainAlpha,
                rainPhase,
                stormAlpha,
                flashAlpha,
                this,
            )
        }
    }
}
