package com.ixlavio.cleos.ui.phone

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.TaPhoneBattery
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.LocalPageShown
import com.ixlavio.cleos.ui.common.GlassPage
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The fixed Locale.CHINA keeps the weekday names in Chinese whatever the device locale is. "HH"
 * gives 24-hour time.
 */
private val LockTimeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
private val LockDateFormat = DateTimeFormatter.ofPattern("M月d日 · EEEE", Locale.CHINA)

// Lock-screen notifications: date + time + battery, then a short recent list.
// Big clock anchored near top; date + battery row directly below it; notifications below.
@Composable
fun PhoneLockScreen(
    ta: CompanionEntity?,
    companions: List<CompanionEntity>,
    isMyPhone: Boolean = false,
    userName: String = "",
    userAvatar: String? = null,
    profile: TaPhoneProfile,
    summary: PhoneSummary,
    bottomInset: Dp,
    onSelectTa: (Long) -> Unit,
    onUnlock: () -> Unit,
    onVerifyPasscode: suspend (String) -> Boolean,
    onOpenNotification: (PhoneApp) -> Unit,
    onDismissNotification: (PhoneNotification) -> Unit,
    onClearAllNotifications: () -> Unit,
    onCustomize: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    val shown = LocalPageShown.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val myDisplayName = userName.trim().ifEmpty { "我" }
    // Blank names fall back to a fixed label. On my phone the user's own name is used instead of
    // the TA's.
    val taName = if (isMyPhone) myDisplayName else ta?.name?.trim()?.ifEmpty { "TA" } ?: "TA"

    // Tick only while the lock screen is the visible phone page.
    val nowState = remember { mutableStateOf(ZonedDateTime.now()) }
    var now by nowState
    var switching by remember { mutableStateOf(false) }
    var switcherAnchor by remember { mutableStateOf<Any?>(null) }

    LaunchedEffect(shown) {
        // Closing the switcher when the page is hidden keeps it from reappearing on return.
        if (!shown) switching = false
        while (shown) {
            now = ZonedDateTime.now()
            // Keep the lock-screen display fresh (it's not live data). "HH:mm" only changes each
            // minute, so a 15 s tick is enough.
            delay(15_000L)
        }
    }

    // An access block hides notifications, just like a pending passcode entry.
    val blocked = !isMyPhone && profile.isAccessBlocked
    // The check uses the last tick, so a passcode deadline takes effect up to 15 s late.
    val needsPasscode = !isMyPhone && profile.needsPasscodeEntryAt(now.toInstant().toEpochMilli())
    val hideNotifications = blocked || needsPasscode

    val taId = ta?.id
    // Passcode keypad visibility; reset when the TA or the phone owner changes.
    val showKeypadState = remember(taId, isMyPhone) { mutableStateOf(false) }
    var showKeypad by showKeypadState
    LaunchedEffect(taId, isMyPhone, needsPasscode, blocked) {
        // This effect only ever hides the keypad, when a block starts or the passcode is no longer
        // needed. Only a swipe opens it.
        if (blocked || !needsPasscode) showKeypad = false
    }
    BackHandler(enabled = shown && showKeypad) { showKeypad = false }

    // My phone shows the device's real battery (live); companions use the estimated profile value.
    val deviceBattery = rememberDeviceBatteryState(enabled = isMyPhone, active = isMyPhone && shown)
    // Keyed on the real profile fields (not the object) and `now` so it updates live.
    val taBattery = remember(profile.batteryAnchorLevel, profile.batteryAnchorAt, profile.batteryCharging, taId, now) {
        // Without a TA the id falls back to 0. Because `now` is a key, the estimate is recomputed
        // on every 15 s tick.
        TaPhoneBattery.evaluate(profile, now.toInstant().toEpochMilli(), now.zone, ta?.id ?: 0L)
    }
    val battery = if (isMyPhone) deviceBattery else taBattery

    val dragOffset = remember { Animatable(0f) }
    val lockedShake = remember { Animatable(0f) }
    // pointerInput is not keyed on onUnlock. Reading it through this state means a swipe calls the
    // newest callback.
    val currentOnUnlock = rememberUpdatedState(onUnlock)
    // Switching TA clears any half-finished drag or shake so the new lock screen starts at rest.
    LaunchedEffect(taId) {
        dragOffset.snapTo(0f)
        lockedShake.snapTo(0f)
    }

    val density = LocalDensity.current
    // Swipe up anywhere to unlock: a confident flick can arm immediately; slower drags arm after
    // a modest threshold; smaller movements bounce back.
    val unlockThresholdPx = with(density) { 72.dp.toPx() }
    val minFlickPx = with(density) { 24.dp.toPx() }
    val unlockVelocityPx = with(density) { 650.dp.toPx() }
    val maxDragPx = with(density) { 320.dp.toPx() }
    val maxBlockedDragPx = with(density) { 28.dp.toPx() }
    val shakeStepPx = with(density) { 10.dp.toPx() }

    // Soft shadow behind the clock: black on a dark palette, white on a light one.
    val clockShadow = Shadow(
        color = (if (palette.dark) Color.Black else Color.White).copy(alpha = 0.28f),
        blurRadius = 14f,
    )
    // The top inset is applied by hand below because the page content is laid out under the status
    // bar.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    GlassPage(
        topBar = { backdrop ->
            Box(contentAlignment = Alignment.Center) {
                LockStatusBar(
                    battery,
                    contentColor = if (palette.dark) Color.White else Color.Black,
                    onCustomizeClick = if (isMyPhone) onCustomize else null,
                    onSwitchClick = if (isMyPhone) { { anchor -> switcherAnchor = anchor; switching = true } } else null,
                )
            }

            PhoneUserSwitcherSheet(
                visible = shown && switching,
                anchor = switcherAnchor,
                companions = companions,
                selectedTaId = ta?.id,
                userName = userName,
                userAvatar = userAvatar,
                onSelect = { id -> onSelectTa(id) },
                onDismiss = { switching = false },
                backdrop = backdrop,
            )
        },
    ) {
        // Ambient backdrop, only behind my own phone's lock screen.
        if (isMyPhone) {
            Box(Modifier.matchParentSize()) { AmbientBackdrop(modifier = Modifier.fillMaxSize()) }
        }
        Column(Modifier.fillMaxSize().padding(top = statusTop)) {
            LockPageTitle(title = taName, avatarUrl = if (isMyPhone) userAvatar else ta?.avatar)
            Spacer(Modifier.height(2.dp))
        }
        PhoneLockScreenPage(
            blocked, needsPasscode, unlockThresholdPx, minFlickPx, unlockVelocityPx, maxDragPx, maxBlockedDragPx,
            dragOffset, scope, haptics, lockedShake, shakeStepPx, showKeypadState, currentOnUnlock,
            statusTop.value, bottomInset.value, profile, onUnlock, palette, clockShadow, hideNotifications, summary,
            nowState, isMyPhone, userAvatar, taName, ta, onClearAllNotifications,
            onOpenNotification = { onOpenNotification(it.app) },
            onDismissNotification = onDismissNotification,
            onVerifyPasscode = onVerifyPasscode,
        )
    }
}
