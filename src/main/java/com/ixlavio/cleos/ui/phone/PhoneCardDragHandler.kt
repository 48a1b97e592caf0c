/*
 * Turns vertical drags on a phone card into stepwise move-up and move-down requests. The caller
 * supplies isDragging and dragOffsetY as Compose state; this handler sets isDragging for the span
 * of each gesture and adds vertical movement into dragOffsetY. Each crossing of thresholdPx in a
 * permitted direction zeroes the offset, plays a haptic tick and calls the matching callback.
 * Start, end and cancel all reset the offset to zero, so every drag begins from 0.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag-to-reorder gesture handling for a draggable phone card.
 * Dragging past the threshold moves the card up or down and resets the offset.
 */
internal class PhoneCardDragHandler(
    private val haptic: HapticFeedback,
    private val isDragging: MutableState<Boolean>,
    private val dragOffsetY: MutableFloatState,
    private val thresholdPx: Float,
    private val canMoveUp: Boolean,
    private val onMoveUp: () -> Unit,
    private val canMoveDown: Boolean,
    private val onMoveDown: () -> Unit
) : PointerInputEventHandler {
    /**
     * detectDragGestures keeps handling one drag after another until the pointer input coroutine
     * is cancelled, so this call does not return in normal use.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = {
                isDragging.value = true
                dragOffsetY.floatValue = 0f
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            },
            onDragEnd = {
                isDragging.value = false
                dragOffsetY.floatValue = 0f
            },
            onDragCancel = {
                isDragging.value = false
                dragOffsetY.floatValue = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragOffsetY.floatValue += dragAmount.y
                if (dragOffsetY.floatValue <= -thresholdPx && canMoveUp) {
                    // Zeroing before the callback means each further move needs a full threshold
                    // of new travel, and any overshoot is dropped. With thresholdPx 40, deltas of
                    // -25 then -20 reach -45, trigger one move up and leave 0, not -5. A single
                    // delta of -100 also yields only one move.
                    dragOffsetY.floatValue = 0f
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onMoveUp()
                } else if (dragOffsetY.floatValue >= thresholdPx && canMoveDown) {
                    dragOffsetY.floatValue = 0f
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onMoveDown()
                }
            }
        )
    }
}
