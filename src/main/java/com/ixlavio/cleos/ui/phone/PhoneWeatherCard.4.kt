package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// ---------------------------------------------------------------------------
// Animated hero icon with cross-fade + scale + blur swap, plus idle motion
// (sun spin, cloud float, drop pulse, bolt flicker).
// ---------------------------------------------------------------------------

/** Duration of the icon swap animation, in ms. */
private const val WxIconSwapDuration = 250

@Composable
private fun WxAnimatedHeroIcon(
    iconKey: String,
    modifier: Modifier = Modifier,
) {
    val idleInfinite = rememberInfiniteTransition("wxHeroIconIdle")

    // Restart is seamless because 360 degrees equals 0, giving one full turn every 30 s.
    val sunSpin by idleInfinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(30000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart),
        label = "wxSunSpin",
    )

    // Reverse swings the cloud back and forth, so one full bob takes 8 s.
    val cloudFloat by idleInfinite.animateFloat(
        initialValue = -1f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse),
        label = "wxCloudFloat",
    )

    val dropPhase by idleInfinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart),
        label = "wxDrops",
    )

    // Steady at 1 for most of the cycle, with one short dip as the flicker.
    val boltFlicker by idleInfinite.animateFloat(
        initialValue = 1f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 6000f.roundToInt()
                1f at 0
                // The bolt dims to 0.55 and recovers over 480 ms (4200 to 4680 ms), then holds at
                // 1 for the rest of the 6 s cycle.
                1f at 4200
                0.55f at 4440
                1f at 4680
                1f at 6000
            },
            repeatMode = RepeatMode.Restart),
        label = "wxBoltFlicker",
    )

    // cloudFloat runs from -1 to 1, so the cloud's offset spans plus or minus floatDistance in
    // pixels.
    val floatPx = with(LocalDensity.current) { WxMotionTokens.floatDistance.toPx() }
    // A fixed list in fixed order keeps each icon's animation state in the same slot between
    // recompositions. Later entries draw on top during a cross-fade. A key not in this list fades
    // every icon out.
    val allIcons = remember { listOf("sun", "cloud", "rain", "bolt") }

    Box(modifier, contentAlignment = Alignment.Center) {
        allIcons.forEach { icon ->
            val isActive = iconKey == icon
            val alpha by animateFloatAsState(
                if (isActive) 1f else 0f,
                tween(WxIconSwapDuration, easing = WxMotionTokens.iconSwapEase),
                label = "iconAlpha_$icon",
            )
            val scale by animateFloatAsState(
                if (isActive) 1f else 0.25f,
                tween(WxIconSwapDuration, easing = WxMotionTokens.iconSwapEase),
                label = "iconScale_$icon",
            )
            val blur by animateDpAsState(
                if (isActive) 0.dp else WxMotionTokens.iconSwapBlur,
                tween(WxIconSwapDuration, easing = WxMotionTokens.iconSwapEase),
                label = "iconBlur_$icon",
            )

            // Inactive icons fade to alpha 0, so their canvases leave composition once below 0.01
            // and skip drawing. The animation states above stay outside this check so each icon
            // keeps its state across swaps.
            if (alpha > 0.01f) {
                // Blur is applied only above 0.1 dp, skipping the blur layer once an icon has
                // settled.
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            this.scaleX = scale
                            this.scaleY = scale
                            this.alpha = alpha
                        }
                        .then(
                            if (blur > 0.1.dp) Modifier.blur(blur) else Modifier
                        )
                ) {
                    when (icon) {
                        "sun" -> drawIdleSun(s = size.width, spin = sunSpin)
                        "cloud" -> drawIdleCloud(s = size.width, float = cloudFloat * floatPx)
                        "rain" -> {
                            // All cloud-based icons use the same float offset, so the cloud stays
                            // aligned while cross-fading between them.
                            drawIdleCloud(s = size.width, float = cloudFloat * floatPx)
                            drawIdleRaindrops(s = size.width, phase = dropPhase)
                        }
                        "bolt" -> {
                            drawIdleCloud(s = size.width, float = cloudFloat * floatPx)
                            drawIdleBolt(
                                s = size.width, cx = size.width * 0.5f,
                                flickerScale = boltFlicker,
                            )
                        }
                    }
                }
            }
        }
    }
}
