/*
 * Animates the switch between the list and month-calendar record views, and sizes the record top
 * bar. RecordViewContent keeps its own shownCalendar, which lags behind the calendar argument.
 * When calendar changes, the content fades out, the value passed to content is swapped, and the
 * content fades back in. During the handoff the content's semantics are cleared and every pointer
 * event is consumed.
 */
package com.ixlavio.cleos.ui.records

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.ui.common.topBarHeight

/**
 * 列表 ↔ 月历 交接：内容淡出并下移，切换视图后淡入并回位。
 */
@Composable
internal fun RecordViewContent(
    calendar: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(Boolean) -> Unit
) {
    // This starts equal to calendar, so on first launch the effect skips the fade-out and only
    // animates toward 1f, where handoff already is.
    var shownCalendar by remember { mutableStateOf(calendar) }
    val handoff = remember { Animatable(1f) }
    val density = LocalDensity.current
    val liftPx = with(density) { 6.dp.toPx() }

    // A new calendar value cancels the running effect. The next animateTo then continues from
    // handoff's current value rather than jumping.
    LaunchedEffect(calendar) {
        if (shownCalendar != calendar) {
            handoff.animateTo(0f, tween(100, easing = FastOutSlowInEasing))
            shownCalendar = calendar
            // This waits one frame after the swap, so the new content is drawn at zero alpha
            // before the fade-in begins.
            withFrameNanos { }
        }
        handoff.animateTo(1f, tween(200, easing = FastOutSlowInEasing))
    }

    // This is keyed on calendar so the derived state reads the new argument. It stays true from
    // the change until handoff settles at 1f.
    val warping by remember(calendar) {
        derivedStateOf { shownCalendar != calendar || handoff.isRunning || handoff.value < 1f }
    }

    Box(
        modifier = modifier.semantics(mergeDescendants = false) {
            stateDescription = if (calendar) "月历视图" else "列表视图"
        },
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    alpha = handoff.value
                    // For example, at value 0.5 the content sits half of 6dp lower; at 0 it sits
                    // the full 6dp lower.
                    translationY = (1f - handoff.value) * liftPx
                }
                .then(if (warping) Modifier.clearAndSetSemantics { } else Modifier)
                // 切换期间吞掉所有指针事件
                .pointerInput(warping) {
                    if (warping) {
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent(PointerEventPass.Initial).changes.forEach {
                                    it.consume()
                                }
                            }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            content(shownCalendar)
        }
    }
}

/** 顶栏高度：按字体放大比例追加。 */
@Composable
internal fun recordTopBarHeight(): Dp {
    val base = topBarHeight
    val density = LocalDensity.current
    // For example, font scale 1.5 adds 40dp × 0.5 = 20dp. A scale below 1 adds nothing.
    val fontExtra = 40.dp * (density.fontScale - 1f).coerceAtLeast(0f)
    return base + fontExtra
}
