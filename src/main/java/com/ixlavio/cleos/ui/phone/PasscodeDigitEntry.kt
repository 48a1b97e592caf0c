/*
 * Handles passcode keypad input: each press appends one digit to shared string state, and the
 * fourth digit launches the suspend check in the given scope. The verifying flag blocks presses
 * while the check runs. A rejected code sets the wrong flag, shakes the dots, then empties the
 * entry.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Appends a digit to the passcode. Once four digits are entered the passcode is verified;
 * on failure the dots shake and the entry is cleared.
 */
internal fun pressDigit(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    verifying: MutableState<Boolean>,
    digits: MutableState<String>,
    wrong: MutableState<Boolean>,
    dotShake: Animatable<Float, AnimationVector1D>,
    shakeStepPx: Float,
    currentOnVerify: State<suspend (String) -> Boolean>,
    d: String,
) {
    // Ignores presses while a check is running or once four digits are held, so the entry never
    // grows past four.
    if (verifying.value || digits.value.length >= 4) return
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // A failed attempt leaves the wrong flag set until the next press clears it.
    wrong.value = false
    val next = digits.value + d
    digits.value = next
    if (next.length == 4) {
        verifying.value = true
        scope.launch {
            val ok = try {
                // The callback is read inside the coroutine, so it is the latest one held in the
                // state; finally clears verifying whether the check returns or throws.
                currentOnVerify.value(next)
            } finally {
                verifying.value = false
            }
            if (ok) return@launch
            wrong.value = true
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            dotShake.snapTo(0f)
            // With shakeStepPx 10, the dots move to -10, 10, -6.5, 6.5 and back to 0, each step 36
            // ms, about 180 ms in all.
            for (dx in floatArrayOf(
                -shakeStepPx,
                shakeStepPx,
                -shakeStepPx * 0.65f,
                shakeStepPx * 0.65f,
                0f,
            )) {
                dotShake.animateTo(dx, tween(36))
            }
            // Cleared only after the shake, so the dots stay filled while they move.
            digits.value = ""
        }
    }
}

private fun onDigitPressed(
    d: String,
    haptics: HapticFeedback,
    scope: CoroutineScope,
    verifying: MutableState<Boolean>,
    digits: MutableState<String>,
    wrong: MutableState<Boolean>,
    dotShake: Animatable<Float, AnimationVector1D>,
    shakeStepPx: Float,
    currentOnVerify: State<suspend (String) -> Boolean>,
) {
    // Forwards with the digit moved to the last parameter.
    pressDigit(haptics, scope, verifying, digits, wrong, dotShake, shakeStepPx, currentOnVerify, d)
}

@Composable
private fun BoxScope.PasscodeDigit(d: String, palette: GlassPalette) {
    Text(
        d,
        color = palette.content,
        fontSize = 26.sp,
        fontWeight = FontWeight.Light,
    )
}
