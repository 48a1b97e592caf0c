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
