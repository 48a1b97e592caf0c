package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.PhoneBatteryState
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter

// The pieces PhoneLockScreen lays out around PhoneLockScreenPage: status bar, phone switcher, backdrop, title.

/**
 * The lock screen's status bar, at the top right beside the page title: the phone switcher (reporting
 * its bounds as the anchor), the battery, and the customize button. A null callback leaves its control out.
 */
@Composable
fun LockStatusBar(
    battery: PhoneBatteryState,
    contentColor: Color,
    onCustomizeClick: (() -> Unit)?,
    onSwitchClick: ((Any?) -> Unit)?,
) {
    var anchor by remember { mutableStateOf<Rect?>(null) }
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onSwitchClick != null) {
            Row(
                Modifier
                    .onGloballyPositioned { anchor = it.boundsInRoot() }
                    .clip(CircleShape)
                    .clickable(onClickLabel = "切换手机") { onSwitchClick(anchor) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("我的手机", color = contentColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Icon(Icons.Rounded.KeyboardArrowDown, null, Modifier.size(16.dp), tint = contentColor)
            }
        }
        Text("${battery.level}%", color = contentColor, fontSize = 12.sp)
        Spacer(Modifier.width(5.dp))
        AppleBatteryIcon(battery = battery)
        if (onCustomizeClick != null) {
            IconButton(onClick = onCustomizeClick) {
                Icon(Icons.Rounded.Tune, contentDescription = "手机外观与设置", tint = contentColor)
            }
        }
    }
}

/** The phone switcher opened from [LockStatusBar]; shown only once the bar has reported its bounds. */
@Composable
fun PhoneUserSwitcherSheet(
    visible: Boolean,
    anchor: Any?,
    companions: List<CompanionEntity>,
    selectedTaId: Long?,
    userName: String,
    userAvatar: String?,
    onSelect: (Long) -> Unit,
    onDismiss: () -> Unit,
    backdrop: Backdrop,
) {
    val rect = anchor as? Rect ?: return
    PhoneTaSwitcherPanel(
        visible = visible,
        anchor = rect,
        backdrop = backdrop,
        companions = companions,
        currentId = selectedTaId ?: -1L,
        userName = userName,
        userAvatar = userAvatar,
        modifier = Modifier.fillMaxSize(),
        onDismiss = onDismiss,
        onSelect = { id -> onDismiss(); onSelect(id) },
    )
}

/** A soft glow of the accent colour from the top of the screen. */
@Composable
fun AmbientBackdrop(modifier: Modifier = Modifier) {
    val palette = LocalGlassPalette.current
    Box(
        modifier.background(
            Brush.verticalGradient(
                listOf(palette.accent.copy(alpha = if (palette.dark) 0.22f else 0.14f), Color.Transparent),
            ),
        ),
    )
}

/** The page title: the owner's avatar and name. */
@Composable
fun LockPageTitle(title: String, avatarUrl: String?) {
    val palette = LocalGlassPalette.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Avatar(avatarUrl, avatarLetter(title, "TA"), 30.dp)
        Text(title, color = palette.content, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
