/*
 * Follows one pointer from press to release and turns a horizontal drag into a card offset, giving
 * up on vertical or already-consumed gestures. Until movement passes touch slop it only adds up
 * the deltas. After that, each move is consumed, recorded for velocity and added to a shared float
 * holder, and a launched coroutine snaps the animatable to it. On release,
 * shouldDismissNotificationSwipe picks between launching animateSwipeDismiss toward the exit span
 * and animateSwipeReset.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handleSwipeGesture(
    offsetX: Animatable<Float, AnimationVector1D>,
    dismissThresholdPx: Float,
    minFlickPx: Float,
    velocityThresholdPx: Float,
    haptics: HapticFeedback,
    exitSpanPx: Float,
    scope: CoroutineScope,
    touchSlop: Float,
    dismissed: MutableState<Boolean>,
    currentOnDismiss: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // A press that arrives after the card was dismissed is ignored, so the card cannot be dragged
    // while it animates out.
    if (dismissed.value) return
    val pointerId = down.id
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(down.uptimeMillis, down.position)
    var totalDx = 0f
    var totalDy = 0f
    var dragging = false
    // This mutable holder is shared with the launched snap coroutines, which read its value when
    // they run rather than when they are launched.
    val currentX = kotlin.jvm.internal.Ref.FloatRef().apply { element = offsetX.value }
    var released = false

    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is missing from the event, the loop ends without setting
        // released.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: break
        if (change.pressed) {
            val delta = change.positionChange()
            if (!dragging) {
                // Yield to inner widgets that already consumed the event.
                if (change.isConsumed) break
                totalDx += delta.x
                totalDy += delta.y
                val absX = kotlin.math.abs(totalDx)
                val absY = kotlin.math.abs(totalDy)
                if (absY > touchSlop && absY >= absX) {
                    // Vertical movement: leave the gesture to others.
                    break
                }
                if (absX > touchSlop && absX > absY) {
                    dragging = true
                    change.consume()
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    // Slop is subtracted so the card moves on from the threshold instead of
                    // jumping. For example, with slop 8, totalDx 20 adds 12 to the current offset
                    // and totalDx -20 adds -12.
                    currentX.element = offsetX.value +
                        (if (totalDx > 0f) totalDx - touchSlop else totalDx + touchSlop)
                    scope.launch { snapOffsetToCurrentX(offsetX, currentX) }
                }
                continue
            }
            change.consume()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            currentX.element += delta.x
            // Each move launches its own snap, and every snap reads the latest currentX, so one
            // that runs late still lands on the newest position.
            scope.launch { snapOffsetToCurrentXAfterDrag(offsetX, currentX) }
        } else {
            released = true
            if (dragging) {
                change.consume()
                val vx = velocityTracker.calculateVelocity().x
                if (shouldDismissNotificationSwipe(
                        currentX.element,
                        vx,
                        dismissThresholdPx,
                        minFlickPx,
                        velocityThresholdPx,
                    )
                ) {
                    dismissed.value = true
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // The exit direction follows the offset's sign, and an offset of exactly zero
                    // exits to the right.
                    val targetX = if (currentX.element >= 0f) exitSpanPx else -exitSpanPx
                    scope.launch {
                        animateSwipeDismiss(offsetX, targetX, currentOnDismiss)
                    }
                } else {
                    scope.launch { animateSwipeReset(offsetX) }
                }
            }
            break
        }
    }
    // Only the missing-pointer break can reach this point with a drag started but not released, so
    // the card springs back to rest.
    if (dragging && !released && !dismissed.value) {
        scope.launch { resetOffsetToZero(offsetX) }
    }
}
