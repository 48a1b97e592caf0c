package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
private fun WxAnimatedDigitChar(
    c: Char,
    generation: Int,
    animate: Boolean,
    staggerSlot: Int,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    fontWeight: FontWeight
) {
    // Hide the digit as soon as the value changes (generation bumps).
    var settled by remember(generation, c, animate) { mutableStateOf(!animate) }
    // Keys match the remember above, so a new generation, char or animate flag restarts the reveal
    // from a hidden state. With slots capped at 3 and 70 ms per slot, slot 0 shows at once, slot 2
    // waits 140 ms and slot 5 waits the capped 210 ms.
    LaunchedEffect(generation, c, animate) {
        if (animate) {
            settled = false
            // Stagger by position so digits cascade left->right instead of all revealing at once.
            val delayMs = (staggerSlot.coerceAtMost(3)) * 70
            // Slot 0 skips the suspend; a negative slot gives a negative delay and is skipped too.
            if (delayMs > 0) delay(delayMs.toLong())
            settled = true
        } else {
            // Non-animated digits show at once with no slide or blur.
            settled = true
        }
    }

    // Reveal from below: translate 100%->0 while the blur clears. Progress uses `digitEase`,
    // the blur uses `easeSmoothOut`.
    val progress by animateFloatAsState(
        targetValue = if (settled) 1f else 0f,
        animationSpec = tween(500, easing = WxMotionTokens.digitEase),
        label = "wxDigitProgress",
    )
    val blurPx by animateDpAsState(
        targetValue = if (settled) 0.dp else WxMotionTokens.digitBlur,
        animationSpec = tween(500, easing = WxMotionTokens.easeSmoothOut),
        label = "wxDigitBlur",
    )
    val density = LocalDensity.current
    // Converted once per density so the layer lambda does no unit conversion each frame.
    val distPx = remember(density) { with(density) { WxMotionTokens.digitDistance.toPx() } }

    Text(
        text = c.toString(),
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            // Tabular digits: every digit occupies the same advance width.
            fontFeatureSettings = "tnum",
            lineHeight = lineHeight,
        ),
        // translationY (draw phase, not layout) + alpha; start below, end at rest. Slides up into place.
        modifier = Modifier
            .graphicsLayer {
                // At progress 0 the digit sits a full digitDistance below rest, at 0.5 halfway,
                // and at 1 at rest. The alpha below is clamped in case the easing overshoots.
                translationY = (1f - progress) * distPx
            }
            .alpha(progress.coerceIn(0f, 1f))
            .then(if (blurPx > 0.1.dp) Modifier.blur(blurPx) else Modifier),
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Day selector as a segmented tab bar with a sliding bubble behind the selected day. The bubble is
 * positioned with a graphicsLayer offset (draw phase only) and its width and offset are animated.
 */
@Composable
private fun WxDayTabsBar(
    days: List<WxDayItem>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val barShape = RoundedCornerShape(12.dp)
    // Smaller than the bar radius so the inset bubble's corners follow the bar's rounding.
    val tabShape = RoundedCornerShape(10.dp)
    // maxWidth below is measured inside the 2.5 dp padding, so slots span the padded width.
    BoxWithConstraints(
        modifier = modifier
            .clip(barShape)
            .background(WxMotionTokens.tabsBarBg)
            .padding(2.5.dp),
    ) {
        // Guards against dividing by zero when days is empty.
        val count = days.size.coerceAtLeast(1)
        // Per-tab slot width; once the constraints are known, everything keys off it.
        val slotWidth = maxWidth / count
        // Bubble width/offset animate together over BubbleMs with bubbleEase.
        val bubbleWidth by animateDpAsState(
            targetValue = slotWidth,
            animationSpec = tween(durationMillis = WxMotionTokens.BubbleMs, easing = WxMotionTokens.bubbleEase),
            label = "wxTabBubbleWidth",
        )
        // With 300 dp width and 5 days, slots are 60 dp and index 2 puts the bubble at 120 dp.
        val bubbleOffsetX by animateDpAsState(
            targetValue = slotWidth * selectedIndex,
            animationSpec = tween(durationMillis = WxMotionTokens.BubbleMs, easing = WxMotionTokens.bubbleEase),
            label = "wxTabBubbleOffset",
        )

        // 1. Sliding bubble — sits behind the labels. Positioned via graphicsLayer translation
        //    (changes position, not layout) so the offset tween runs in the draw phase.
        Box(
            modifier = Modifier
                .width(bubbleWidth)
                .height(42.dp)
                .graphicsLayer { translationX = bubbleOffsetX.toPx() }
                .shadow(elevation = 3.dp, shape = tabShape, clip = false)
                .clip(tabShape)
                .background(Base),
        )

        // 2. Clickable day labels with animated text color.
        Row(Modifier.fillMaxSize()) {
            days.forEachIndexed { index, item ->
                val selected = index == selectedIndex
                // Each tab's color state is held by its position, so selection changes fade
                // between white and black.
                val textColor by animateColorAsState(
                    targetValue = if (selected) Color.White else Color.Black,
                    label = "wxTabText",
                )
                // Equal weights make each tab exactly slotWidth wide, so labels line up over the
                // bubble.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        // Ripple gives press feedback; the bubble itself is the selection cue.
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple()) { onSelect(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(item.dayLabel, color = textColor, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, softWrap = false)
                }
            }
        }
    }
}
