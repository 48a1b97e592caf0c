/*
 * Renders the top bar of the phone lock screen and provides the shake feedback for locked content.
 * triggerLockedShake fires a long-press haptic, then runs a short coroutine animation on a
 * caller-owned Animatable. PhoneLockTopBar lays out a status pill and a customize button, and
 * shares two caller-owned states with the switcher panel. The pill writes its bounds into
 * switcherAnchor and sets switching to true. The panel is composed only once an anchor exists,
 * clears switching on dismiss or select, and marks the current entry as -1 for the user's own
 * phone, else the TA id, or 0 when there is no TA.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.PhoneBatteryState
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Long-press haptic plus a short, damped horizontal shake of the locked content. */
internal fun triggerLockedShake(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    lockedShake: Animatable<Float, AnimationVector1D>,
    shakeStepPx: Float,
) {
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    scope.launch {
        // Snapping to 0 first cancels any shake still running on this Animatable, so a repeated
        // trigger always starts from rest.
        lockedShake.snapTo(0f)
        // With shakeStepPx = 10 the targets are -10, 10, -6.5, 6.5 and 0, so each swing is smaller
        // and the offset ends back at zero.
        for (dx in floatArrayOf(-shakeStepPx, shakeStepPx, -shakeStepPx * 0.65f, shakeStepPx * 0.65f, 0f)) {
            // Each animateTo suspends until its 38 ms tween ends, so the five steps run in order
            // and take about 190 ms in all.
            lockedShake.animateTo(dx, tween(38))
        }
    }
}

/**
 * It is a BoxScope extension because the switcher panel uses matchParentSize, which exists only
 * inside a Box.
 */
@Composable
fun BoxScope.PhoneLockTopBar(
    isMyPhone: Boolean,
    taName: String,
    battery: PhoneBatteryState,
    onCustomize: () -> Unit,
    switcherAnchor: MutableState<Rect?>,
    switching: MutableState<Boolean>,
    shown: Boolean,
    companions: List<CompanionEntity>,
    ta: CompanionEntity?,
    userName: String,
    userAvatar: String,
    onSelectTa: (Long) -> Unit,
    page: Backdrop,
) {
    // ── Top bar: TA status pill + customize button ──
    Row(
        Modifier.fillMaxWidth().statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically,
    ) {
        // The pill doubles as the TA switcher: tapping it opens the switcher
        // panel, and its rect anchors that panel.
        val label = if (isMyPhone) "我的手机" else "$taName · 手机"
        // weight(1f) lets the pill take all the width the button and spacer leave, and onAnchor
        // keeps the panel's anchor in step with the pill's current bounds.
        PhoneStatusPill(
            label, backdrop = page, true, clockText = null,
            battery = battery, modifier = Modifier.weight(1f),
            onAnchor = { switcherAnchor.value = it },
            onClick = { switching.value = true },
        )
        // A fixed 10 dp gap keeps the weighted pill from touching the button.
        Spacer(Modifier.width(10.dp))
        // The button does nothing itself and only forwards taps to onCustomize.
        GlassIconButton(
            icon = Icons.Rounded.Tune,
            contentDescription = "手机外观与设置",
            onClick = onCustomize,
            backdrop = page,
        )
    }

    // TA switcher panel, anchored to the status pill; open only while switching
    // and the page is shown. Picking a TA closes it before reporting the choice.
    switcherAnchor.value?.let { anchor ->
        PhoneTaSwitcherPanel(
            visible = switching.value && shown, anchor = anchor, backdrop = page,
            companions = companions,
            currentId = if (isMyPhone) -1L else (ta?.id ?: 0L),
            userName = userName, userAvatar = userAvatar,
            modifier = Modifier.matchParentSize(),
            onDismiss = { switching.value = false },
            onSelect = { id -> switching.value = false; onSelectTa(id) },
        )
    }

}
