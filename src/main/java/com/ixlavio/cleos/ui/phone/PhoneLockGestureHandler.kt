package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The lock gesture is a vertical drag, tracked once it passes touch slop upwards. While `blocked` the drag meets
// resistance and a release springs back and shakes instead of unlocking. On release, the unlock only happens when
// shouldUnlockFromDrag accepts the drag distance and velocity; otherwise the drag springs back. With `needsPasscode`
// a committed unlock shows the keypad instead of calling the unlock callback.
internal class PhoneLockGestureHandler(
    private val dragOffset: Animatable<Float, AnimationVector1D>,
    private val blocked: Boolean,
    private val maxBlockedDragPx: Float,
    private val maxDragPx: Float,
    private val scope: CoroutineScope,
    private val unlockThresholdPx: Float,
    private val minFlickPx: Float,
    private val unlockVelocityPx: Float,
    private val needsPasscode: Boolean,
    private val haptics: HapticFeedback,
    private val lockedShake: Animatable<Float, AnimationVector1D>,
    private val shakeStepPx: Float,
    private val showKeypad: MutableState<Boolean>,
    private val currentOnUnlock: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // Down events already consumed by children still start a gesture, so the lock drag
            // also works over content that takes taps.
            val down = awaitFirstDown(requireUnconsumed = false)
            val downId = down.id
            val velocityTracker = VelocityTracker().also { it.addPosition(down.uptimeMillis, down.position) }
            var totalDx = 0f
            var totalDy = 0f
            var dragging = false
            var resolved = false
            var dragY = dragOffset.value
            // The drag only runs upwards, between this negative floor and 0.
            val dragFloor = -if (blocked) maxBlockedDragPx else maxDragPx
            // While blocked, finger movement counts at 35 percent: a 100 px move shifts the drag
            // by 35 px.
            val resistance = if (blocked) 0.35f else 1f
            gestureLoop@ while (true) {
                // Only the first pointer is followed; if it drops out of the event, the loop ends
                // unresolved and a committed drag springs back.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == downId } ?: break
                if (!change.pressed) {
                    // Set before the dragging check so the spring-back after the loop skips every
                    // release.
                    resolved = true
                    // Pointer released: if the drag was committed, resolve it once. A blocked release snaps the drag back and shakes.
                    if (dragging) {
                        change.consume()
                        // Velocity is in px per second, and upward flicks are negative.
                        val velocityY = velocityTracker.calculateVelocity().y
                        when {
                            blocked -> { scope.launch { dragOffset.animateTo(0f) }; triggerLockedShake(haptics, scope, lockedShake, shakeStepPx) }
                            shouldUnlockFromDrag(dragY, velocityY, unlockThresholdPx, minFlickPx, unlockVelocityPx) ->
                                if (needsPasscode) { scope.launch { dragOffset.animateTo(0f) }; showKeypad.value = true } else currentOnUnlock.value.invoke()
                            else -> scope.launch { dragOffset.animateTo(0f) }
                        }
                    }
                    break@gestureLoop
                }
                val delta = change.positionChange()
                if (dragging) {
                    change.consume()
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    dragY = (dragY + delta.y * resistance).coerceIn(dragFloor, 0f)
                    // snapTo suspends, so it runs in scope while the loop keeps reading events.
                    scope.launch { dragOffset.snapTo(dragY) }
                    continue@gestureLoop
                }
                // Before slop, movement consumed by another handler hands the gesture over.
                if (change.isConsumed) break@gestureLoop
                totalDx += delta.x
                totalDy += delta.y
                val absX = abs(totalDx)
                val absY = abs(totalDy)
                // A horizontal drag past touch slop ends the gesture.
                if (absX > touchSlop && absX > absY) break@gestureLoop
                // A downward drag is never the unlock, so it ends the gesture.
                if (totalDy > touchSlop && absY >= absX) break@gestureLoop
                // An upward drag past touch slop becomes the unlock drag; consuming it keeps the move from other pointer handlers.
                if (-totalDy > touchSlop && absY > absX) {
                    dragging = true
                    change.consume()
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    // Start from the movement past slop so the offset doesn't jump: slop 8 and
                    // totalDy -12 give -4 times resistance.
                    dragY = (dragOffset.value + (touchSlop + totalDy) * resistance).coerceIn(dragFloor, 0f)
                    scope.launch { dragOffset.snapTo(dragY) }
                }
            }
            // The drag ended without a release being resolved: spring it back.
            if (dragging && !resolved) { scope.launch { dragOffset.animateTo(0f) } }
        }
    }
}
