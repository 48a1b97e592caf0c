package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Swaps a condition label when its text changes: the old text slides, fades and blurs
// out, then the new text animates back in.
@Composable
private fun WxSwapConditionText(label: String, modifier: Modifier = Modifier) {
    var displayed by remember { mutableStateOf(label) }
    var phase by remember { mutableIntStateOf(0) }

    LaunchedEffect(label) {
        // On first composition displayed already equals label, so nothing animates. A new label
        // cancels and restarts this effect, and the out phase runs again.
        if (label == displayed) return@LaunchedEffect
        // Phase -1: out animation
        phase = -1
        // This matches the 150 ms out tween, so the old text is hidden before it is replaced.
        kotlinx.coroutines.delay(150)
        // Swap text (invisible)
        displayed = label
        // Phase 1: in animation
        phase = 1
        // A single frame at phase 1 uses zero-duration tweens, so the text snaps below and
        // transparent. Phase 0 then animates it up into place over 150 ms.
        kotlinx.coroutines.delay(16)
        phase = 0
    }

    val density = LocalDensity.current
    // The swap distance is converted to pixels only when density changes.
    val distPx = remember(density) { with(density) { WxMotionTokens.textSwapDistance.toPx() } }

    val alpha by animateFloatAsState(
        targetValue = when (phase) { 0 -> 1f; else -> 0f },
        animationSpec = tween(
            durationMillis = if (phase == 1) 0 else 150,
            easing = WxMotionTokens.textSwapEase
        ),
        label = "condAlpha"
    )
    val translateY by animateFloatAsState(
        targetValue = when (phase) { -1 -> -distPx; 1 -> distPx; else -> 0f },
        animationSpec = tween(
            durationMillis = if (phase == 1) 0 else 150,
            easing = WxMotionTokens.textSwapEase
        ),
        label = "condY"
    )
    val blur by animateDpAsState(
        targetValue = when (phase) { 0 -> 0.dp; else -> WxMotionTokens.textSwapBlur },
        animationSpec = tween(
            durationMillis = if (phase == 1) 0 else 150,
            easing = WxMotionTokens.textSwapEase
        ),
        label = "condBlur"
    )

    // The blur modifier is dropped once blur falls to 0.1 dp or below, so a settled label is drawn
    // without it.
    Text(
        displayed,
        color = Color.White,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
        modifier = modifier
            .graphicsLayer {
                this.alpha = alpha
                this.translationY = translateY
            }
            .then(
                if (blur > 0.1.dp) Modifier.blur(blur) else Modifier
            )
    )
}
