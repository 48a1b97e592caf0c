/*
 * Draws a row of equal-width, selectable text tabs with a translucent rounded capsule behind the
 * selected one, whose horizontal offset comes from a fractional position. Both public overloads
 * feed the private renderer. The pager overload uses the pager's live page plus its drag fraction
 * as the position and turns taps into pager scrolls. The index overload animates the position
 * itself and passes taps to its caller. The renderer divides the strip into segments, lets the
 * strip scroll when it is wider than the available space, and keeps the selected segment in view.
 */
package com.ixlavio.cleos.ui.common

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.LocalGlassPalette
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The app's segmented tab bar: a tinted capsule that slides between equal-width
 * segments as the selection moves.
 *
 * This overload is driven by a [PagerState] and scrolls the pager to a tapped page.
 * [motion] enables the animated page scroll, strip scroll and ink crossfade.
 */
@Composable
fun SlidingCapsuleTabs(
    labels: List<String>,
    pager: PagerState,
    motion: Boolean,
    modifier: Modifier = Modifier,
) {
    // Page scrolls run in this composition-bound scope, so they are cancelled when the tabs leave
    // the composition.
    val scope = rememberCoroutineScope()
    // Each tap cancels the previous page scroll, so the newest request decides the final page.
    var navigation by remember { mutableStateOf<Job?>(null) }
    // The settled page picks the ink colour and the segment to scroll into view, while the capsule
    // follows the fractional position below.
    val currentPage = pager.currentPage
    // Page 1 dragged 40% toward page 2 gives 1.4, so the capsule sits 40% of the way between
    // segments 1 and 2; remembering per pager keeps the lambda's identity stable.
    val position = remember(pager) { { pager.currentPage + pager.currentPageOffsetFraction } }
    // The handler is rebuilt only when the scope, motion flag or pager changes, and it reads the
    // latest job through the delegated state.
    val onSelect: (Int) -> Unit = remember(scope, motion, pager) {
        { index ->
            navigation?.cancel()
            // The job is stored so that a later tap can cancel it before starting its own scroll.
            navigation = scope.launch {
                if (motion) {
                    pager.animateScrollToPage(index, animationSpec = tween(320, easing = FastOutSlowInEasing))
                } else {
                    pager.scrollToPage(index)
                }
            }
        }
    }
    // Pager tabs always get 20dp of side padding, are always enabled and have no minimum tab
    // width.
    SlidingCapsuleTabs(labels, currentPage, position, motion, modifier.padding(horizontal = 20.dp, vertical = 0.dp), true, 0.dp, onSelect)
}

/** Declarative variant for surfaces whose selected page is not backed by a pager. */
@Composable
fun SlidingCapsuleTabs(
    labels: List<String>,
    selectedIndex: Int,
    motion: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    minTabWidth: Dp = 0.dp,
    onSelect: (Int) -> Unit,
) {
    // A zero duration when motion is off makes the position jump straight to the new index.
    val position = animateFloatAsState(
        selectedIndex.toFloat(),
        tween(durationMillis = if (motion) 320 else 0, easing = FastOutSlowInEasing),
        label = "capsule-tab-position",
    )
    // Wrapping the State in a lambda gives the same reader shape as the pager overload, so the
    // value is read only inside the capsule's layer block.
    val positionReader = remember(position) { { position.value } }
    SlidingCapsuleTabs(labels, selectedIndex, positionReader, motion, modifier, enabled, minTabWidth, onSelect)
}

/**
 * Shared renderer for both overloads; selectedIndex drives ink, semantics and scroll-into-view,
 * while position only moves the capsule.
 */
@Composable
private fun SlidingCapsuleTabs(
    labels: List<String>,
    selectedIndex: Int,
    position: () -> Float,
    motion: Boolean,
    modifier: Modifier,
    enabled: Boolean,
    minTabWidth: Dp,
    onSelect: (Int) -> Unit,
) {
    // With no labels nothing is drawn, which also avoids dividing by zero when computing the
    // segment width.
    if (labels.isEmpty()) return
    val palette = LocalGlassPalette.current
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // For 300dp available, an 80dp minimum and 5 labels, the strip is 400dp with 80dp segments
        // and scrolls; with 3 labels 240dp is less than 300dp, so the strip is 300dp with 100dp
        // segments.
        val stripWidth = maxOf(maxWidth, minTabWidth * labels.size)
        val segment = stripWidth / labels.size
        val scroll = rememberScrollState()
        val density = LocalDensity.current
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        // Sign applied to the capsule's translation so that it moves the opposite way in
        // right-to-left layouts.
        val motionDirection = if (rtl) -1f else 1f
        // Auto-scrolling applies only when the strip overflows and the index names a real tab.
        if (stripWidth > maxWidth && selectedIndex in labels.indices) {
            val visibleWidth = with(density) { maxWidth.roundToPx() }
            val selectedStart = with(density) { (segment * selectedIndex).roundToPx() }
            val selectedEnd = with(density) { (segment * (selectedIndex + 1)).roundToPx() }
            // Scroll only as far as needed to bring the selected segment into view.
            LaunchedEffect(selectedStart, selectedEnd, visibleWidth, motion) {
                // With a 300px viewport and a segment spanning 320–400px, lower is 100; a scroll
                // of 0 moves to 100 so the segment's end meets the right edge, and a scroll of 350
                // moves to 320 so its start meets the left edge. When a segment is wider than the
                // viewport, lower is capped at its start.
                val lower = (selectedEnd - visibleWidth).coerceAtMost(selectedStart).coerceAtLeast(0)
                val target = scroll.value.coerceIn(lower, selectedStart)
                if (target != scroll.value) {
                    if (motion) scroll.animateScrollTo(target, tween(320, easing = FastOutSlowInEasing)) else scroll.scrollTo(target)
                }
            }
        }
        // A fixed strip width lets the weighted tabs split exactly stripWidth, matching segment;
        // disabled tabs are dimmed to 55% opacity.
        Box(
            (if (stripWidth > maxWidth) Modifier.horizontalScroll(scroll) else Modifier)
                .width(stripWidth)
                .alpha(if (enabled) 1f else 0.55f),
        ) {
            // An out-of-range index draws no capsule, and no tab shows as selected.
            if (selectedIndex in labels.indices) {
                // The capsule follows [position] through a layer translation, mirrored in RTL.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .width((segment - 4.dp).coerceAtLeast(0.dp))
                        .height(36.dp)
                        .graphicsLayer {
                            // Clamping stops overscroll past the first or last page from pushing
                            // the capsule outside the strip.
                            val resolved = position().coerceIn(0f, labels.lastIndex.toFloat())
                            // With 100dp segments and a position of 1.5, the capsule moves 152dp;
                            // its width of segment minus 4dp leaves a 2dp gap on each side.
                            translationX = (2.dp.toPx() + segment.toPx() * resolved) * motionDirection
                        }
                        .background(palette.content.copy(alpha = 0.08f), RoundedCornerShape(50)),
                )
            }
            Row(
                Modifier.fillMaxWidth().selectableGroup(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                labels.forEachIndexed { index, label ->
                    val selected = selectedIndex == index
                    // The label colour crossfades in 140ms and switches at once when motion is
                    // off.
                    val ink by animateColorAsState(
                        if (selected) palette.accentContent else palette.contentSecondary,
                        tween(if (motion) 140 else 0),
                        label = "capsule-tab-ink",
                    )
                    // One remembered click handler per tab keeps its identity stable
                    // across recompositions.
                    val onClick = remember(onSelect, index) { { onSelect(index) } }
                    // Equal weights give every tab the same width as segment, which lines the tabs
                    // up with the capsule; 44dp is the minimum touch height.
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            // No interaction source and no press indication; the tab
                            // still exposes Role.Tab.
                            .selectable(
                                selected = selected,
                                interactionSource = null,
                                indication = null,
                                enabled = enabled,
                                role = Role.Tab,
                                onClick = onClick,
                            )
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Long labels stay on one line and are cut off with an ellipsis rather
                        // than wrapping.
                        Text(
                            label,
                            color = ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
