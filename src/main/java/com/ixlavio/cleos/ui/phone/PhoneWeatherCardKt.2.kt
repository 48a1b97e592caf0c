package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

@Composable
private fun WxDayTabsBar(
  days: List<WxDayItem>,
  selectedIndex: Int,
  onSelect: (Int) -> Unit,
  modifier: Modifier = Modifier,
) {
  // At least 1 so an empty list neither divides by zero nor gives a negative gap count.
  val count = max(days.size, 1)
  val pillShape = RoundedCornerShape(7.dp)

  BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
    val tabGap = 2.5.dp
    val total = maxWidth - tabGap * (count - 1)
    // With 300dp and four days: 300 - 3 × 2.5 = 292.5dp, so each tab is 73.125dp. The 1dp floor
    // keeps the width positive when gaps outgrow the space.
    val tabWidth = (total / count).coerceAtLeast(1.dp)
    // The highlight pill slides under the selected tab.
    val pillX by animateDpAsState((tabWidth + tabGap) * selectedIndex, tween(250, easing = WxMotionTokens.tabsEase), label = "wxTabsPillX")

    // Drawn before the Row so it sits behind the labels. Its x of (tabWidth + tabGap) × index
    // lines up with the weighted, evenly spaced tabs below.
    Box(Modifier.offset(x = pillX).width(tabWidth).height(32.dp).clip(pillShape).background(WxMotionTokens.tabsPillBg))

    Row(horizontalArrangement = Arrangement.spacedBy(tabGap), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
      days.forEachIndexed { i, day ->
        val selected = i == selectedIndex
        val interaction = remember { MutableInteractionSource() }; val pressed by interaction.collectIsPressedAsState()
        // Pressing snaps to 0.99 at once, and release eases back over 150ms.
        val scale by animateFloatAsState(if (pressed) 0.99f else 1f, tween(if (pressed) 0 else 150, easing = WxMotionTokens.easeSmoothOut), label = "wxTabPress_$i")
        val labelMuted = WxMotionTokens.tabsMuted
        val contentColor by animateColorAsState(
          if (selected) Color.White else labelMuted,
          tween(250, easing = WxMotionTokens.tabsEase),
          label = "wxTabText_$i",
        )
        // Ripple is off, so the sliding pill, press scale and colour change are the only tap
        // feedback.
        Row(
          modifier = Modifier.weight(1f).height(32.dp).graphicsLayer { scaleX = scale; scaleY = scale }.clip(pillShape)
            .clickable(interactionSource = interaction, indication = null, role = Role.Tab) { onSelect(i) },
          horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          WxMiniTabIcon(day.iconKey, contentColor, Modifier.size(13.5.dp))
          Text(day.tabLabel, color = contentColor, fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
      }
    }
  }
}
