package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.PhoneBatteryState
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// The pieces PhoneLockScreen lays out: status bar, phone switcher, header, keypad, notifications.

private val HeaderTimeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
private val HeaderDateFormat = DateTimeFormatter.ofPattern("M月d日 · EEEE", Locale.CHINA)

/**
 * The lock screen's status bar: the phone switcher (reporting its bounds as the anchor), the
 * battery, and the customize button. A null callback leaves its control out.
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
        Spacer(Modifier.weight(1f))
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
fun ChatPageTitle(title: String, avatarUrl: String?) {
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

/**
 * The big clock and date. It follows the unlock drag at a slower pace and fades with it
 * ([colorOffset] is the drag in px), and shakes sideways by [lockedShakeOffset].
 */
@Composable
fun TaPhoneLockHeader(
    now: ZonedDateTime,
    colorOffset: Float,
    lockedShakeOffset: Float,
    clockShadow: Shadow,
    isMyPhone: Boolean,
    userAvatar: String?,
    taAvatar: String?,
    taName: String,
) {
    val palette = LocalGlassPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer {
                translationY = colorOffset * 0.55f
                translationX = lockedShakeOffset
                alpha = (1f + colorOffset / 420f).coerceIn(0.25f, 1f)
            }
            .padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            now.format(HeaderTimeFormat),
            style = TextStyle(color = palette.content, fontSize = 62.sp, fontWeight = FontWeight.Light, letterSpacing = 1.sp, shadow = clockShadow),
        )
        Text(
            now.format(HeaderDateFormat),
            style = TextStyle(color = palette.contentSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium, shadow = clockShadow),
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Avatar(if (isMyPhone) userAvatar else taAvatar, avatarLetter(taName, "TA"), 24.dp)
            Text(if (isMyPhone) "我的手机" else "${taName}的手机", color = palette.content, fontSize = 13.sp, maxLines = 1)
        }
    }
}

/**
 * The 4-digit passcode keypad. Four digits are checked with [onVerifyPasscode]; a right code calls
 * [onUnlocked], a wrong one shakes the dots and clears them. With [fillHeight] it takes the rest
 * of the column.
 */
@Composable
fun ColumnScope.TaPhoneUnlockKeypad(
    onVerifyPasscode: suspend (String) -> Boolean,
    onUnlocked: () -> Unit,
    fillHeight: Boolean,
) {
    val palette = LocalGlassPalette.current
    val backdrop = LocalWallpaperBackdrop.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val currentOnUnlocked by rememberUpdatedState(onUnlocked)
    val currentOnVerify = rememberUpdatedState<suspend (String) -> Boolean> { code ->
        onVerifyPasscode(code).also { ok -> if (ok) currentOnUnlocked() }
    }
    val digits = remember { mutableStateOf("") }
    val wrong = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    val shake = remember { Animatable(0f) }
    val shakePx = with(LocalDensity.current) { 11.dp.toPx() }
    val keyStyle = palette.notice.copy(shadowAlpha = 0f)
    Column(
        (if (fillHeight) Modifier.weight(1f) else Modifier).fillMaxWidth().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        Text("输入密码", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.graphicsLayer { translationX = shake.value }, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            repeat(4) { index ->
                val filled = index < digits.value.length
                Box(
                    Modifier.size(14.dp).clip(CircleShape).then(
                        if (filled) Modifier.background(palette.content)
                        else Modifier.border(1.5.dp, palette.contentSecondary.copy(alpha = 0.6f), CircleShape),
                    ),
                )
            }
        }
        Box(Modifier.height(20.dp), contentAlignment = Alignment.Center) {
            if (wrong.value) Text("密码不正确，请再试一次", color = palette.error, fontSize = 12.sp)
        }
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "<")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                row.forEach { d ->
                    when (d) {
                        "" -> Spacer(Modifier.size(64.dp))
                        "<" -> Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                            if (digits.value.isNotEmpty()) IconButton(
                                onClick = { if (!verifying.value) { wrong.value = false; digits.value = digits.value.dropLast(1) } },
                                enabled = !verifying.value,
                            ) { Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = "删除一位", tint = palette.content) }
                        }
                        else -> GlassButton(
                            onClick = { pressDigit(haptic, scope, verifying, digits, wrong, shake, shakePx, currentOnVerify, d) },
                            backdrop = backdrop,
                            modifier = Modifier.size(64.dp),
                            style = keyStyle,
                            shape = GlassShape.Capsule,
                            enabled = !verifying.value,
                            contentPadding = PaddingValues(0.dp),
                        ) { Text(d, color = palette.content, fontSize = 26.sp, fontWeight = FontWeight.Light) }
                    }
                }
            }
        }
    }
}

/**
 * The lock screen's notifications with a clear-all button; each card can be opened or swiped
 * away. With [hide] (access blocked or passcode due) nothing is listed.
 */
@Composable
fun TaPhoneLockNotificationList(
    summary: PhoneSummary,
    now: ZonedDateTime,
    hide: Boolean,
    onOpenApp: (PhoneApp) -> Unit,
    onDismiss: (PhoneNotification) -> Unit,
    onClearAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    Column(
        modifier.padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (hide || summary.notifications.isEmpty()) return@Column
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("通知", color = palette.contentSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 6.dp))
            Text(
                "全部清除",
                color = palette.content,
                fontSize = 12.sp,
                modifier = Modifier.clip(CircleShape).clickable(onClick = onClearAll).padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        summary.notifications.forEach { item ->
            key(item.id) {
                SwipeableLockNotificationCard(
                    item = item,
                    dark = palette.dark,
                    onOpen = { onOpenApp(item.app) },
                    onDismiss = { onDismiss(item) },
                )
            }
        }
    }
}

/** The hint at the bottom of the lock screen. */
@Composable
fun TaPhoneSwipeHint(bottomInset: Dp) {
    val palette = LocalGlassPalette.current
    Box(Modifier.fillMaxWidth().padding(bottom = bottomInset + 10.dp), contentAlignment = Alignment.Center) {
        Text("上滑解锁", color = palette.contentSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
