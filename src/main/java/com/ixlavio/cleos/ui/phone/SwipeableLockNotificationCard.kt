/*
 * Renders a lock-screen notification card that can be tapped to open or dragged sideways to
 * dismiss. A pointer-input loop feeds horizontal drag deltas into a shared Animatable offset, and
 * the graphics layer reads that offset to slide and fade the card. On release, the same loop
 * either plays an exit animation and then calls onDismiss, or springs the card back to zero. A
 * dismissed flag, keyed like the offset to the notification's id and timestamp, blocks new
 * gestures once the exit has begun.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign

@Composable
internal fun SwipeableLockNotificationCard(
    item: PhoneNotification,
    dark: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The pointerInput block restarts only when id or timeAt change, so the launched exit
    // coroutine reads onDismiss through this updated state to call the latest lambda rather than
    // the one captured earlier.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Keyed on id and timeAt, so a different or re-posted notification in this slot starts centred
    // and undismissed instead of inheriting an earlier offset.
    val offsetX = remember(item.id, item.timeAt) { Animatable(0f) }
    var dismissed by remember(item.id, item.timeAt) { mutableStateOf(false) }
    // Distances are given in dp and converted to px, so swipes feel the same across screen
    // densities; at density 3, for example, 96.dp becomes 288 px.
    val dismissThresholdPx = with(density) { 96.dp.toPx() }
    val minFlickPx = with(density) { 32.dp.toPx() }
    val velocityThresholdPx = with(density) { 650.dp.toPx() }
    // Opacity falls linearly over this span. At 110dp of offset, alpha is 0.5.
    val fadeSpanPx = with(density) { 220.dp.toPx() }
    val exitSpanPx = with(density) { 380.dp.toPx() }

    Box(
        Modifier
            .fillMaxWidth()
            .pointerInput(item.id, item.timeAt) {
                val touchSlop = viewConfiguration.touchSlop
                // Horizontal swipe: past the threshold or a fast flick dismisses the card,
                // otherwise it springs back.
                awaitEachGesture {
                    // requireUnconsumed = false lets the swipe start even if another handler has
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Once the exit is under way, new touches are ignored so that snapTo cannot
                    // pull the card back mid-animation.
                    if (dismissed) return@awaitEachGesture
                    val tracker = VelocityTracker()
                    tracker.addPosition(down.uptimeMillis, down.position)
                    var totalDx = 0f
                    var dragging = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is followed, and the loop ends
                        // when that pointer lifts or leaves the event.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        tracker.addPosition(change.uptimeMillis, change.position)
                        val delta = change.positionChange().x
                        totalDx += delta
                        // Deltas below the slop are not applied or consumed, so a tap still
                        // reaches the clickable. With a slop of 8px and moves of 5 then 6,
                        // dragging latches on the second move, and only that 6 shifts the card.
                        if (!dragging && abs(totalDx) > touchSlop) dragging = true
                        if (dragging) {
                            change.consume()
                            // snapTo suspends, so it is launched. Each call adds its delta to
                            // whatever value the offset holds at that moment.
                            scope.launch { offsetX.snapTo(offsetX.value + delta) }
                        }
                    }
                    // A gesture that never passes the slop leaves the offset untouched.
                    if (!dragging) return@awaitEachGesture
                    val velocityX = tracker.calculateVelocity().x
                    val offset = offsetX.value
                    // Velocity is in px per second. A 700dp/s flick at a 40dp offset counts as a
                    // fling even though it is short of 96dp, but a fast pull back toward the
                    // centre (opposite sign) does not.
                    val flung = abs(velocityX) > velocityThresholdPx &&
                        abs(offset) > minFlickPx &&
                        sign(velocityX) == sign(offset)
                    if (abs(offset) > dismissThresholdPx || flung) {
                        // Set before the animation starts, so the check above rejects touches
                        // while the card is leaving.
                        dismissed = true
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        scope.launch {
                            // The card exits toward the side it was dragged. onDismiss runs only
                            // after animateTo completes; if the animation is cancelled, it throws
                            // and the callback is skipped.
                            offsetX.animateTo(sign(offset) * exitSpanPx)
                            currentOnDismiss()
                        }
                    } else {
                        scope.launch { offsetX.animateTo(0f) }
                    }
                }
            }
            .graphicsLayer {
                // ModulateAlpha applies alpha to each draw call instead of rendering the card into
                // an offscreen layer first.
                compositingStrategy = CompositingStrategy.ModulateAlpha
                translationX = offsetX.value
                // Clamped at 0.15, so the card never fully disappears while dragged; any offset
                // beyond 187dp (0.85 of the fade span) stays at that floor.
                alpha = (1f - abs(offsetX.value) / fadeSpanPx).coerceIn(0.15f, 1f)
            },
    ) {
        // The click has no ripple or interaction source. Its accessibility label is built from the
        // app title.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = null,
                    indication = null,
                    onClickLabel = "打开${item.app.title}",
                    role = Role.Button,
                    onClick = onOpen,
                ),
            shape = GlassShape.Rounded(24.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PhoneAppBadgeIcon(item.app, dark, size = 40.dp)
                // weight(1f) gives the text column all the width the 40dp badge and 12dp spacing
                // leave.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            item.source,
                            color = palette.contentSecondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The time stamp appears only for a positive timeAt, so zero or negative
                        // times show just the source.
                        if (item.timeAt > 0) {
                            Text(
                                Dates.chatStamp(item.timeAt),
                                color = palette.contentSecondary,
                                fontSize = 11.sp,
                            )
                        }
                    }
                    Text(
                        item.title,
                        color = palette.content,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The preview is cut to one ellipsized line, like the title above it, so the
                    // card's height stays fixed.
                    Text(
                        item.preview,
                        color = palette.contentSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
