/*
 * Draws a phone lock screen: a clock and date, a profile header capsule, an optional paused-access
 * notice, a list of swipeable notification cards and a bottom unlock button, with a passcode
 * keypad overlay above them. Vertical drags write into the caller's dragOffset Animatable, which
 * in turn moves and fades the whole lock layer. On release, the drag either unlocks, opens the
 * keypad, or springs back; when blocked, it also shakes the bottom button through lockedShake. The
 * caller holds dragOffset, lockedShake, showKeypad and now, so this state survives recomposition
 * and is shared with the keypad overlay.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ClearAll
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.PhoneAccessStatus
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassButton
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

/**
 * Clock text in 24-hour form, such as 09:05; it is built once at file level, so every
 * recomposition reuses the same formatter.
 */
private val LockTimeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)

/**
 * Month, day and full weekday name; the weekday name follows the Chinese locale.
 */
private val LockDateFormat = DateTimeFormatter.ofPattern("M月d日 · EEEE", Locale.CHINA)

/**
 * All pixel thresholds are expected to be positive. dragOffset holds only values from -limit to 0,
 * so an upward drag is a negative offset.
 */
@Composable
internal fun BoxScope.PhoneLockScreenPage(
    blocked: Boolean,
    needsPasscode: Boolean,
    unlockThresholdPx: Float,
    minFlickPx: Float,
    unlockVelocityPx: Float,
    maxDragPx: Float,
    maxBlockedDragPx: Float,
    dragOffset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    haptics: HapticFeedback,
    lockedShake: Animatable<Float, AnimationVector1D>,
    shakeStepPx: Float,
    showKeypad: MutableState<Boolean>,
    currentOnUnlock: State<() -> Unit>,
    statusTop: Float,
    bottomInset: Float,
    profile: TaPhoneProfile,
    onUnlock: () -> Unit,
    palette: GlassPalette,
    clockShadow: Shadow,
    hideNotifications: Boolean,
    summary: PhoneSummary,
    now: MutableState<ZonedDateTime>,
    isMyPhone: Boolean,
    userAvatar: String?,
    taName: String,
    ta: CompanionEntity?,
    onClearAllNotifications: () -> Unit,
    onOpenNotification: (PhoneNotification) -> Unit,
    onDismissNotification: (PhoneNotification) -> Unit,
    onVerifyPasscode: suspend (String) -> Boolean
) {
    // While showKeypad is set, no drag handler is attached, so swipes cannot move the lock layer
    // behind the keypad.
    val gestureModifier = if (showKeypad.value) {
        Modifier
    } else {
        // These keys restart the gesture block whenever any of them changes, so the handlers below
        // always compare against the current thresholds and flags.
        Modifier.pointerInput(
            blocked,
            needsPasscode,
            unlockThresholdPx,
            minFlickPx,
            unlockVelocityPx,
            maxDragPx,
            maxBlockedDragPx
        ) {
            // Created again on each restart of the gesture block and reset at every drag start, so
            // the release velocity covers only the current drag.
            val velocityTracker = VelocityTracker()
            detectVerticalDragGestures(
                onDragStart = { velocityTracker.resetTracking() },
                onVerticalDrag = { change, dragAmount ->
                    change.consume()
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    val limit = if (blocked) maxBlockedDragPx else maxDragPx
                    scope.launch {
                        // Example with limit 300: value -280 plus dragAmount -40 gives -320, which
                        // is clamped to -300. A downward drag from rest stays at 0. snapTo
                        // suspends, so it runs in a launched coroutine.
                        dragOffset.snapTo((dragOffset.value + dragAmount).coerceIn(-limit, 0f))
                    }
                },
                onDragEnd = {
                    // Unlock on a long enough swipe up, or on a short but fast flick.
                    val distance = -dragOffset.value
                    val velocity = -velocityTracker.calculateVelocity().y
                    val swipedFarEnough = distance >= unlockThresholdPx ||
                        (distance >= minFlickPx && velocity >= unlockVelocityPx)
                    val unlocked = !blocked && swipedFarEnough
                    scope.launch {
                        // Example with unlockThresholdPx 200, minFlickPx 40 and unlockVelocityPx
                        // 1000: a 60 px drag released at 1500 px/s upward unlocks, but the same
                        // drag at 300 px/s does not. Velocity is negated, so upward counts as
                        // positive.
                        if (unlocked) {
                            if (needsPasscode) {
                                // The flag is set before the layer springs back, so the keypad
                                // fades in at once and the gesture modifier is dropped on the next
                                // composition.
                                showKeypad.value = true
                                dragOffset.animateTo(0f, tween(180, easing = FastOutSlowInEasing))
                            } else {
                                // animateTo suspends, so the unlock callback runs only after the
                                // 180 ms slide finishes. The callback is read through State
                                // because the gesture block's keys do not include it, so a
                                // captured lambda could be stale.
                                dragOffset.animateTo(-520f, tween(180, easing = FastOutSlowInEasing))
                                currentOnUnlock.value()
                            }
                        } else {
                            // The return to rest and the shake run in sequence in one coroutine.
                            // For a blocked drag, the shake starts only after the layer is back at
                            // 0.
                            dragOffset.animateTo(0f, tween(180, easing = FastOutSlowInEasing))
                            if (blocked) {
                                haptics.performHapticFeedback(HapticFeedbackType.Reject)
                                // Stopping first cancels a shake still in progress, so a repeated
                                // attempt restarts the animation instead of racing it.
                                lockedShake.stop()
                                lockedShake.animateTo(
                                    0f,
                                    keyframes {
                                        // The swing alternates sides with shrinking amplitude:
                                        // full, then 0.7, then 0.35 of shakeStepPx. It ends back
                                        // at 0 at 420 ms, so the button always comes to rest
                                        // centred.
                                        durationMillis = 420
                                        0f at 0
                                        -shakeStepPx at 60
                                        shakeStepPx at 120
                                        -shakeStepPx * 0.7f at 190
                                        shakeStepPx * 0.7f at 260
                                        -shakeStepPx * 0.35f at 330
                                        0f at 420
                                    }
                                )
                            }
                        }
                    }
                },
                onDragCancel = {
                    scope.launch {
                        // A cancelled drag never checks the unlock rule; it only returns the layer
                        // to rest.
                        dragOffset.animateTo(0f, tween(180, easing = FastOutSlowInEasing))
                    }
                }
            )
        }
    }
    // Requiring needsPasscode as well means a leftover true showKeypad does not fade the lock
    // layer when no passcode is needed.
    val keypadVisible = showKeypad.value && needsPasscode
    // Fades the lock layer fully out while the keypad is shown, and back in when it closes.
    val lockBaseAlpha by animateFloatAsState(
        targetValue = if (keypadVisible) 0f else 1f,
        animationSpec = tween(160),
        label = "lockBaseAlpha"
    )
    // Shrinks the lock layer to 96% alongside the fade, so the keypad appears to come forward.
    val lockBaseScale by animateFloatAsState(
        targetValue = if (keypadVisible) 0.96f else 1f,
        animationSpec = tween(160),
        label = "lockBaseScale"
    )
    // Given to each GlassButton below as its backdrop.
    val backdrop = LocalWallpaperBackdrop.current

    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(gestureModifier)
                .graphicsLayer {
                    // Alpha is applied to each draw operation rather than to an offscreen buffer,
                    // so the fade avoids an extra layer allocation.
                    compositingStrategy = CompositingStrategy.ModulateAlpha
                    // The layer moves at 55% of finger travel; for example, an offset of -200 px
                    // shifts it up by 110 px.
                    translationY = dragOffset.value * 0.55f
                    // Example: an offset of -210 gives 1 - 0.5 = 0.5. At -315 or further, the fade
                    // stops at 0.25. The result is then multiplied by the keypad fade.
                    alpha = lockBaseAlpha * (1f + dragOffset.value / 420f).coerceIn(0.25f, 1f)
                    scaleX = lockBaseScale
                    scaleY = lockBaseScale
                }
        ) {
            // statusTop and bottomInset are turned into dp and padded by fixed gaps, so the
            // content stays clear of the status area and the bottom button.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = (statusTop + 58).dp, bottom = (bottomInset + 62).dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(14.dp))
                // now is read during composition, so the clock and date change only when the
                // caller writes a new time into now.
                Text(
                    text = now.value.format(LockTimeFormat),
                    style = TextStyle(
                        color = palette.content,
                        fontSize = 62.sp,
                        fontWeight = FontWeight.Light,
                        letterSpacing = 1.sp,
                        shadow = clockShadow
                    )
                )
                Text(
                    text = now.value.format(LockDateFormat),
                    style = TextStyle(
                        color = palette.contentSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        shadow = clockShadow
                    )
                )
                Spacer(Modifier.height(12.dp))
                // The header sits in a capsule using the palette's notice style, to match the
                // buttons.
                GlassSurface(
                    modifier = Modifier.padding(horizontal = 24.dp),
                    style = palette.notice,
                    shape = GlassShape.Capsule,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp)
                ) {
                    PhoneProfileHeader(
                        isMyPhone = isMyPhone,
                        userAvatar = userAvatar,
                        taName = taName,
                        ta = ta,
                        summary = summary,
                        palette = palette
                    )
                }
                Spacer(Modifier.height(20.dp))
                // All three conditions must hold: access control on, status Paused, and a
                // non-blank reason. Otherwise no notice is shown.
                if (profile.accessControlEnabled &&
                    profile.accessStatus == PhoneAccessStatus.Paused &&
                    profile.accessReason.isNotBlank()
                ) {
                    GlassSurface(
                        modifier = Modifier.padding(horizontal = 28.dp),
                        shape = GlassShape.Rounded(20.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Rounded.Lock,
                                null,
                                Modifier.size(16.dp),
                                tint = palette.accentContent
                            )
                            Text(
                                text = profile.accessReason,
                                color = palette.content,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
                // The section, its heading and the clear-all button are all left out when
                // notifications are hidden or the list is empty.
                if (!hideNotifications && summary.notifications.isNotEmpty()) {
                    // animateContentSize animates the height change when cards are added or
                    // removed.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .animateContentSize(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "通知",
                                modifier = Modifier.padding(start = 6.dp),
                                style = TextStyle(
                                    color = palette.contentSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    shadow = clockShadow
                                )
                            )
                            // Only forwards the tap; the list shrinks once the caller supplies a
                            // summary without the cleared notifications.
                            GlassButton(
                                onClick = onClearAllNotifications,
                                backdrop = backdrop,
                                style = palette.notice.copy(shadowAlpha = 0f),
                                shape = GlassShape.Capsule,
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 5.dp)
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Rounded.ClearAll,
                                        null,
                                        Modifier.size(14.dp),
                                        tint = palette.contentSecondary
                                    )
                                    Text(
                                        text = "全部清除",
                                        color = palette.content,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                        }
                        // Keying by id keeps each card's swipe state attached to its own
                        // notification when cards above it are removed.
                        summary.notifications.forEach { notification ->
                            key(notification.id) {
                                SwipeableLockNotificationCard(
                                    item = notification,
                                    dark = palette.dark,
                                    onOpen = { onOpenNotification(notification) },
                                    onDismiss = { onDismissNotification(notification) }
                                )
                            }
                        }
                    }
                }
            }
            // Tap path with the same three outcomes as the swipe. A blocked tap shakes at once,
            // since there is no drag to return, and unlocking calls onUnlock directly rather than
            // currentOnUnlock.
            GlassButton(
                onClick = {
                    when {
                        blocked -> {
                            haptics.performHapticFeedback(HapticFeedbackType.Reject)
                            scope.launch {
                                lockedShake.stop()
                                lockedShake.animateTo(
                                    0f,
                                    keyframes {
                                        durationMillis = 420
                                        0f at 0
                                        -shakeStepPx at 60
                                        shakeStepPx at 120
                                        -shakeStepPx * 0.7f at 190
                                        shakeStepPx * 0.7f at 260
                                        -shakeStepPx * 0.35f at 330
                                        0f at 420
                                    }
                                )
                            }
                        }
                        // No spring-back is needed here, because a tap never moves dragOffset.
                        needsPasscode -> showKeypad.value = true
                        else -> onUnlock()
                    }
                },
                backdrop = backdrop,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (bottomInset + 10).dp)
                    .graphicsLayer { translationX = lockedShake.value },
                style = palette.notice.copy(shadowAlpha = 0f),
                shape = GlassShape.Capsule,
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows a closed lock whenever access is blocked or a passcode is still
                    // required.
                    Icon(
                        imageVector = if (blocked || needsPasscode) Icons.Rounded.Lock else Icons.Rounded.LockOpen,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = palette.accentContent
                    )
                    Text(
                        text = when {
                            // The Paused check must come before the plain blocked case; otherwise
                            // a paused phone would show the generic no-permission text.
                            blocked && profile.accessStatus == PhoneAccessStatus.Paused -> "TA 暂时锁上了"
                            blocked -> "未获查看权限"
                            needsPasscode -> "输入密码解锁"
                            else -> "上滑或轻点解锁"
                        },
                        color = palette.content,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        // Placed after the lock layer in the outer Box, so the keypad draws above it. It uses the
        // same condition as keypadVisible, so the fade-in lines up with the lock layer fading out.
        AnimatedVisibility(
            visible = showKeypad.value && needsPasscode,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(150))
        ) {
            // Receives the shared showKeypad state. When it becomes false, the overlay fades out,
            // the lock layer returns, and the drag gesture is attached again.
            PhoneKeypadOverlay(
                taName = taName,
                profile = profile,
                statusTop = statusTop.dp,
                bottomInset = bottomInset.dp,
                showKeypad = showKeypad,
                onVerifyPasscode = onVerifyPasscode
            )
        }
    }
}
