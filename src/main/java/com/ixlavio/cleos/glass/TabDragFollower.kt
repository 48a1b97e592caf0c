package com.ixlavio.cleos.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive

// Moves the lens toward the newest target once per frame using the drag
// motion model; the stretch follows the lens's current speed.
internal suspend fun CoroutineScope.tabDragFollower(
    lensX: Animatable<Float, AnimationVector1D>,
    iw: Float,
    target: Ref.FloatRef,
    targets: Channel<Float>,
    count: Int,
    currentSelected: () -> Int,
    stretch: MutableFloatState,
    dragVelocity: MutableFloatState,
    currentMotion: () -> Boolean,
) {
    // A non-finite lens position falls back to the selected tab's slot; tab 2 with iw 80 starts at
    // 160.
    var frame = TabDragFrame((lensX.value.takeIf { it.isFinite() } ?: currentSelected() * iw), 0f)
    // Working copy of the target; later targets arrive through the channel.
    val goal = Ref.FloatRef().apply { element = target.element }
    var previous = 0L
    while (isActive) {
        if (TabDragMotion.atRest(frame, goal.element)) {
            // Held still at a target: rest exactly, wait for the next target.
            lensX.snapTo(goal.element)
            stretch.floatValue = 0f
            dragVelocity.floatValue = 0f
            goal.element = targets.receive()
            // The first frame after waking then uses 1/60 s instead of the idle gap.
            previous = 0L
        }
        targets.tryReceive().getOrNull()?.let { goal.element = it }
        val now = withFrameNanos { it }
        // Checked again after the frame wait, so the step uses a target that arrived during it.
        targets.tryReceive().getOrNull()?.let { goal.element = it }
        // 16,666,667 ns between frames gives dt ≈ 0.0167 s.
        val dt = if (previous == 0L) 1f / 60f else (now - previous) / 1_000_000_000f
        previous = now
        frame = if (currentMotion()) {
            // iw * (count - 1) is the last tab's position; 4 tabs at 80 give 240.
            TabDragMotion.follow(frame, goal.element, iw * (count - 1), dt)
        } else {
            // Motion off: jump straight to the goal.
            TabDragFrame(goal.element, 0f)
        }
        lensX.snapTo(frame.position)
        dragVelocity.floatValue = frame.velocity
        stretch.floatValue = TabDragMotion.stretch(frame.velocity, iw)
    }
}
