package com.ixlavio.cleos.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import com.ixlavio.cleos.ui.common.systemMotionEnabled
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/** Height of the frosted bar pill. */
private val BarHeight = 60.dp

/** Height of the touch row; a little taller than the bar pill. */
private val TouchHeight = 64.dp
/**
 * Horizontal padding of the row; slot width subtracts it on both sides.
 */
private val Inset = 4.dp

/** Lens height at rest. */
private val RestLensHeight = 52.dp

/** Lens height while held. */
private val HeldLensHeight = 78.dp
private val RestLensRadius = 24.dp

/** Extra height reserved above and below the touch row. */
private val Overhang = 14.dp

/** Total height the tab bar occupies. */
val GlassTabBarLayoutHeight: Dp = TouchHeight + 2 * Overhang

/**
 * A floating, liquid-glass tab bar that sits on top of live content.
 *
 * A row of icons and labels provides the navigation. A single lens marks the
 * selected tab; the user can hold and drag it sideways, and on release it
 * settles on the tab it was let go over. Tapping a label selects that tab and
 * the lens springs there.
 */
@Composable
fun GlassTabBar(
    tabs: List<GlassTab>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val motionEnabled = systemMotionEnabled()
    // Read from the gesture and launched coroutines, which outlive recompositions.
    val currentMotion by rememberUpdatedState(motionEnabled)

    /** Backdrop recorded from the bar layer; the lens refracts it. */
    val lensGlass = rememberBackdrop()

    /** Press engagement, 0 → 1, set by the row's gesture; grows the lens while held. */
    val held = remember { Animatable(0f) }

    /**
     * The lens's left edge relative to the first slot, in px. NaN until the
     * row has been measured for the first time.
     */
    val lensX = remember { Animatable(Float.NaN) }

    // Extra lens width in px, written by both the drag and the settle.
    var currentStretch by remember { mutableFloatStateOf(0f) }
    var rowWidth by remember { mutableIntStateOf(0) }
    var dragging by remember { mutableStateOf(false) }
    var dragVelocity by remember { mutableFloatStateOf(0f) }

    /**
     * The tab index the lens last settled on. The trailing blob stays anchored
     * here until the next settle completes.
     */
    var committedIndex by remember { mutableIntStateOf(selectedIndex) }
    // Carries the blob into liquidGlass; it is written during placement.
    val lensMotion = remember { GlassMotion() }

    val tabCount = tabs.size
    val insetPx = with(density) { Inset.toPx() }
    val restLensPx = with(density) { RestLensHeight.toPx() }
    val heldLensPx = with(density) { HeldLensHeight.toPx() }

    // Read the freshest selection/callback from inside the long-lived pointer
    // gesture — `rememberUpdatedState` keeps a gesture already in flight from
    // acting on values from before a recompose.
    val currentSelected by rememberUpdatedState(selectedIndex)
    val currentOnSelect by rememberUpdatedState(onSelect)

    // With a 100 px slot the lens is 86 px wide at rest and 114 px when fully held, plus any
    // stretch.
    fun lensWidth(width: Float, press: Float): Float =
        width * (0.86f + 0.28f * press) + currentStretch

    // Stretch also thins the lens, by 0.3 px of height for each px of extra width.
    fun lensHeight(press: Float): Float =
        restLensPx + (heldLensPx - restLensPx) * press - currentStretch * 0.3f

    // The settle: moves the lens to the selected tab whenever the selection,
    // the row width or the drag state changes. Springs when motion is enabled
    // and the lens already has a position; snaps otherwise.
    LaunchedEffect(selectedIndex, rowWidth, dragging, motionEnabled) {
        val itemW = itemWidth(insetPx, tabCount, rowWidth)
        // Waits for a measured row, and leaves the lens to the finger while a drag is active.
        if (itemW <= 0f || dragging) return@LaunchedEffect
        val target = selectedIndex * itemW
        // A NaN position means first placement; it snaps there instead of springing from NaN.
        if (!lensX.value.isNaN() && motionEnabled) {
            lensX.animateTo(
                targetValue = target,
                animationSpec = spring(
                    dampingRatio = 0.7f,
                    stiffness = 420f,
                ),
                initialVelocity = dragVelocity,
            ) {
                // The stretch follows the spring's own velocity while it settles.
                currentStretch = TabDragMotion.stretch(velocity, itemW)
            }
            currentStretch = 0f
        } else {
            lensX.snapTo(target)
        }
        // Set only after the settle finishes, so the trailing blob stays at the old tab for the
        // whole move.
        committedIndex = selectedIndex
        // Cleared so that a later tap-driven settle starts from rest.
        dragVelocity = 0f
    }

    /**
     * Which label is highlighted: the tab under the lens, or the selected tab
     * while the lens has no position yet.
     */
    val hovered by remember(tabCount, insetPx) {
        // lensX, rowWidth and currentSelected are state reads, so this recomputes on its own. Only
        // the plain values are remember keys.
        derivedStateOf { hoveredIndex(lensX.value, insetPx, tabCount, rowWidth, currentSelected) }
    }

    // A crisp tick each time the lens moves onto a new tab while dragging.
    LaunchedEffect(Unit) {
        // Updated even when not dragging, so settle moves never tick and a drag ticks only on a
        // slot change.
        var lastPierce = -1
        snapshotFlow { hovered to dragging }.collect { (index, isDragging) ->
            if (index != lastPierce) {
                if (isDragging) haptics.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                lastPierce = index
            }
        }
    }

    Box(modifier = modifier.height(GlassTabBarLayoutHeight)) {
        // Records the bar layer into lensGlass so that the lens refracts the bar as well as the
        // content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .backdropSource(lensGlass, backdrop, 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The frosted bar pill.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(BarHeight)
                    .liquidGlass(backdrop, palette.tabBar, GlassShape.Capsule),
            )
        }

        // The row of labels and the gesture that drives the lens.
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .zIndex(1f)
                .fillMaxWidth()
                .height(TouchHeight)
                .onSizeChanged { rowWidth = it.width }
                .pointerInput(tabCount, rowWidth, insetPx) {
                    awaitEachGesture {
                        // Presses already consumed by the labels still start a gesture here.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val w = itemWidth(insetPx, tabCount, rowWidth)
                        // Nothing happens before the row is measured or when there are no tabs.
                        if (w <= 0f || tabCount <= 0) return@awaitEachGesture
                        val slop = viewConfiguration.touchSlop
                        val tracker = VelocityTracker()
                        tracker.addPointerInputChange(down)
                        var travelledX = 0f
                        var dragArmed = false
                        var lifted = false
                        var position = 0f
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is gone from the event, the loop ends with
                            // `lifted` still false, so no tap selection follows.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) {
                                lifted = true
                                break
                            }
                            tracker.addPointerInputChange(change)
                            val dx = change.position.x - change.previousPosition.x
                            travelledX += dx
                            // Only accumulated horizontal travel counts; vertical movement never
                            // arms a drag.
                            if (!dragArmed && abs(travelledX) > slop) {
                                // Past the slop: this is a drag, not a tap.
                                dragArmed = true
                                // The drag starts from where the lens is drawn, or from the
                                // selected slot if it has never been placed.
                                position = if (lensX.value.isNaN()) currentSelected * w else lensX.value
                                // Flipping `dragging` restarts the settle effect, which cancels
                                // any spring in flight and then returns early, so the finger alone
                                // moves the lens.
                                dragging = true
                                haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                                // The gesture block can only await pointer events, so the `held`
                                // animation runs in the composition scope.
                                scope.launch {
                                    if (currentMotion) {
                                        held.animateTo(
                                            targetValue = 1f,
                                            animationSpec = spring(
                                                dampingRatio = Spring.DampingRatioLowBouncy,
                                                stiffness = Spring.StiffnessMedium,
                                            ),
                                        )
                                    } else {
                                        held.snapTo(1f)
                                    }
                                }
                            }
                            if (dragArmed) {
                                // Consumed so that containers above do not also act on the
                                // horizontal drag.
                                change.consume()
                                // The finger drives the lens directly.
                                position = (position + dx).coerceIn(0f, (tabCount - 1) * w)
                                dragVelocity = tracker.calculateVelocity().x
                                currentStretch = if (currentMotion) TabDragMotion.stretch(dragVelocity, w) else 0f
                                val next = position
                                // Copied into a val first: the launched coroutine runs later, and
                                // capturing the `var` would read whatever value it holds by then.
                                scope.launch { lensX.snapTo(next) }
                            }
                        }

                        if (dragArmed) {
                            // Adding half a slot rounds the lens's left edge to the nearest slot:
                            // with w = 100, a position of 160 gives (160 + 50) / 100 = 2.1, so tab
                            // 2.
                            val index = ((position + w / 2f) / w).toInt().coerceIn(0, tabCount - 1)
                            // The release velocity is handed to the settle spring as its starting
                            // velocity.
                            dragVelocity = tracker.calculateVelocity().x
                            currentStretch = 0f
                            scope.launch {
                                if (currentMotion) {
                                    held.animateTo(
                                        targetValue = 0f,
                                        animationSpec = spring(
                                            dampingRatio = Spring.DampingRatioLowBouncy,
                                            stiffness = Spring.StiffnessMedium,
                                        ),
                                    )
                                } else {
                                    held.snapTo(0f)
                                }
                            }
                            // Even when the index is unchanged, clearing `dragging` below still
                            // wakes the settle, which returns the lens to the selected slot.
                            if (index != currentSelected) currentOnSelect(index)
                            // Ending the drag wakes the settle, which carries the
                            // lens onto the selected tab.
                            dragging = false
                        } else if (lifted) {
                            // A tap selects the tab under the finger.
                            val index = ((down.position.x - insetPx) / w).toInt().coerceIn(0, tabCount - 1)
                            // With w = 100 and a 10 px inset, a tap at x = 255 gives (255 - 10) /
                            // 100 = 2.45, so tab 2.
                            if (index != currentSelected) currentOnSelect(index)
                        }
                    }
                }
                .padding(horizontal = Inset),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEachIndexed { i, tab ->
                TabLabel(
                    tab = tab,
                    active = i == hovered,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .semantics {
                            role = Role.Tab
                            selected = i == selectedIndex
                            contentDescription = tab.label
                            // Accessibility services select a tab through this
                            // action; pointer input goes through the row gesture.
                            onClick(label = null) {
                                // Returning true reports the action as handled, including when the
                                // tab is already selected.
                                if (i != currentSelected) currentOnSelect(i)
                                true
                            }
                        },
                )
            }
        }

        // The lens: sized and placed from the same slot geometry the labels
        // use, growing with [held] and stretching with motion.
        @Composable
        fun Lens() {
            // The low-bouncy spring overshoots past 0 and 1, so press is clamped for the style and
            // radius.
            val press = held.value.coerceIn(0f, 1f)
            val lensStyle = lerp(palette.lens, palette.lensPressed, press)
            // At full press the radius reaches half the held height, 39 dp.
            val lensRadius = RestLensRadius + (HeldLensHeight / 2 - RestLensRadius) * press
            Box(
                Modifier
                    .offset {
                        // Reading state in the placement phase lets drag updates move the lens
                        // without recomposing.
                        val itemW = itemWidth(insetPx, tabCount, rowWidth)
                        val h = held.value
                        val w = lensWidth(itemW, h)
                        val lh = lensHeight(h)
                        // The lens centre in row coordinates is the left edge, plus the inset,
                        // plus half a slot.
                        val cx = (if (lensX.value.isNaN()) currentSelected * itemW else lensX.value) +
                            insetPx + itemW / 2f
                        val cy = GlassTabBarLayoutHeight.toPx() / 2f
                        // The blob is recomputed on every placement, anchored at the centre of the
                        // committed slot.
                        lensMotion.blob = trailingBlob(
                            anchorCx = committedIndex * itemW + insetPx + itemW / 2f,
                            lensCx = cx,
                            lensLeft = cx - w / 2f,
                            lensHeight = lh,
                            span = itemW,
                            restHeight = restLensPx,
                        )
                        IntOffset((cx - w / 2f).roundToInt(), (cy - lh / 2f).roundToInt())
                    }
                    .layout { measurable, _ ->
                        val itemW = itemWidth(insetPx, tabCount, rowWidth)
                        val h = held.value
                        // Constraints.fixed requires non-negative sizes, and lensHeight can go
                        // below zero under heavy stretch.
                        val w = lensWidth(itemW, h).roundToInt().coerceAtLeast(0)
                        val lh = lensHeight(h).roundToInt().coerceAtLeast(0)
                        val placeable = measurable.measure(Constraints.fixed(w, lh))
                        layout(placeable.width, placeable.height) {
                            placeable.place(0, 0)
                        }
                    }
                    .liquidGlass(lensGlass, lensStyle, GlassShape.Rounded(lensRadius), lensMotion),
            )
        }

        // The lens is placed after the row, but the row's zIndex(1f) keeps the labels drawn above
        // it.
        Lens()
    }
}

/** Pixel width of one slot in the weighted row. */
private fun itemWidth(insetPx: Float, count: Int, rowWidth: Int): Float =
    if (rowWidth > 0) (rowWidth - 2f * insetPx) / count else 0f

/**
 * A blob left behind at the tab the lens started from while it travels to a
 * new one. It is largest halfway through the move and vanishes at either end.
 * Returns null when there is nothing worth drawing.
 */
internal fun trailingBlob(
    anchorCx: Float,
    lensCx: Float,
    lensLeft: Float,
    lensHeight: Float,
    span: Float,
    restHeight: Float,
): GlassBlob? {
    // Guards the division by span before the row is measured.
    if (span <= 0f) return null
    // Progress of the move, 0 at the anchor and 1 a full slot away.
    val t = (abs(anchorCx - lensCx) / span).coerceIn(0f, 1f)
    // 4t(1 - t) peaks at t = 0.5, so with a 52 px rest height merge reaches 26 there and is about
    // 9.4 at t = 0.1.
    val merge = restHeight * 0.5f * (4f * t * (1f - t))
    // Near either end of the move, merge falls under half a pixel and no blob is drawn.
    if (merge <= 0.5f) return null
    val left = 1f - t
    val w = span * 0.62f * left
    // The blob shrinks as 1 - t. With span 100, rest height 52 and t = 0.5, it is 31 by about 16
    // px.
    val h = 0.62f * restHeight * left
    if (w <= 1f || h <= 1f) return null
    // Positions are relative to the lens's left edge and vertical centre.
    return GlassBlob(anchorCx - lensLeft, lensHeight / 2f, w, h, h / 2f, merge)
}

/**
 * Index of the label currently under the lens, or [selectedIndex] while the
 * lens has no position or the row has not been measured.
 */
private fun hoveredIndex(
    lensCentre: Float,
    insetPx: Float,
    tabCount: Int,
    rowWidth: Int,
    selectedIndex: Int,
): Int {
    val itemW = itemWidth(insetPx, tabCount, rowWidth)
    if (itemW <= 0f || lensCentre.isNaN()) return selectedIndex
    // Rounds the lens's left edge to the nearest slot, as the drag release does.
    return ((lensCentre + itemW / 2f) / itemW).toInt().coerceIn(0, tabCount - 1)
}

@Composable
private fun TabLabel(tab: GlassTab, active: Boolean, modifier: Modifier = Modifier) {
    val palette = LocalGlassPalette.current
    // Inactive labels are dimmed to 86% alpha.
    val colour = if (active) palette.accentContent else palette.content.copy(alpha = 0.86f)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = tab.icon,
            // Decorative: the tab's own semantics node carries its label.
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = colour,
        )
        Text(
            text = tab.label,
            // Drawn, but kept out of semantics; the tab node already carries
            // the label.
            modifier = Modifier.clearAndSetSemantics {},
            color = colour,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
