/*
 * Routes input and draws parts of a phone lock screen. onLockedTap turns a whole-screen tap into a
 * shake, the passcode keypad or an unlock. PhoneProfileHeader shows a small avatar beside the
 * summary's status line. PhoneKeypadOverlay wraps the passcode overlay. The showKeypad state is
 * shared: onLockedTap sets it true and the overlay's dismiss sets it false.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter
import kotlinx.coroutines.CoroutineScope

/**
 * Only the notification's app reaches the callback, so two notifications from the same app open
 * the same place.
 */
private fun openNotification(onOpenNotification: (PhoneApp) -> Unit, item: PhoneNotification) {
  onOpenNotification(item.app)
}

/**
 * Whole-screen tap handler. A blocked phone answers a tap with a haptic + shake. Otherwise a
 * passcode-gated phone opens the keypad, and an ungated phone unlocks.
 */
private fun onLockedTap(
    blocked: Boolean,
    needsPasscode: Boolean,
    onUnlock: () -> Unit,
    haptics: HapticFeedback,
    scope: CoroutineScope,
    lockedShake: Animatable<Float, AnimationVector1D>,
    shakeStepPx: Float,
    showKeypad: MutableState<Boolean>,
) {
  // Branch order matters: blocked is tested first, so a blocked phone shakes even when it also
  // needs a passcode, and onUnlock runs only when neither flag is set.
  when {
    blocked -> triggerLockedShake(haptics, scope, lockedShake, shakeStepPx)
    // This only raises the shared flag; the keypad stays up until the overlay's dismiss lambda
    // clears it.
    needsPasscode -> showKeypad.value = true
    else -> onUnlock()
  }
}

@Composable
internal fun BoxScope.PhoneProfileHeader(
    isMyPhone: Boolean,
    userAvatar: String?,
    taName: String,
    ta: CompanionEntity?,
    summary: PhoneSummary,
    palette: GlassPalette
) {
  Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Small avatar: the user's on their own phone, otherwise the TA's (emoji, else a letter).
        if (isMyPhone) {
          Avatar(userAvatar, avatarLetter(taName, "我"), 24.dp)
        } else {
          Avatar(ta?.avatar, ta?.avatarEmoji ?: avatarLetter(taName, "TA"), 24.dp)
        }
        Text(
            summary.statusText,
            color = palette.content,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis)
      }
}

// Passcode keypad overlay; dismissing it hides the keypad.
@Composable
internal fun AnimatedVisibilityScope.PhoneKeypadOverlay(
    taName: String,
    profile: TaPhoneProfile,
    statusTop: Dp,
    bottomInset: Dp,
    showKeypad: MutableState<Boolean>,
    onVerifyPasscode: suspend (String) -> Boolean,
) {
    val accessReason = profile.accessReason
    // Keying remember on showKeypad keeps the same dismiss lambda across recompositions and
    // rebuilds it only when a different state object is passed in.
    val onDismiss = remember(showKeypad) { { showKeypad.value = false } }
    PhonePasscodeOverlay(taName, accessReason, statusTop, bottomInset, onDismiss, onVerifyPasscode)
}
