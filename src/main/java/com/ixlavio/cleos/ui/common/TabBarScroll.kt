package com.ixlavio.cleos.ui.common

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Provides the shared hide/show tab-bar behaviour to a composition subtree.
 *
 * `null` (the default) leaves scrollables in the subtree unconnected to the tab bar.
 */
internal val LocalTabBarScrollBehavior = compositionLocalOf<TabBarScrollBehavior?> { null }

/**
 * Hooks a scrollable in this subtree into the shared hide/show rail.
 *
 * The returned modifier does two things:
 *
 * 1. a [LaunchedEffect] that shows the rail whenever the [behavior] or [state] instance
 *    changes, and reveals it again whenever the scrollable is back at its top;
 * 2. a [nestedScroll] connection that feeds consumed vertical deltas into
 *    [TabBarScrollBehavior.scroll], but only for user input or during a fling whose
 *    velocity was predominantly vertical.
 *
 * Without a [LocalTabBarScrollBehavior] the modifier is returned unchanged.
 */
internal fun Modifier.tabBarScroll(state: ScrollableState): Modifier = composed {
    val behavior = LocalTabBarScrollBehavior.current
    if (behavior == null) {
        this
    } else {
        // Restarts whenever either key changes, so a newly attached scrollable starts with the
        // rail visible instead of inheriting a hidden state.
        LaunchedEffect(behavior, state) {
            behavior.show()
            // snapshotFlow emits the current value first and then only on changes, so the rail is
            // re-shown each time the list returns to its top.
            snapshotFlow { !state.canScrollBackward }
                .collect { atTop -> if (atTop) behavior.show() }
        }

        // Keyed on the behavior and scrollable instances so the connection and its fling flag
        // survive unrelated recompositions but are replaced when either input changes.
        val connection = remember(behavior, state) {
            object : NestedScrollConnection {
                /**
                 * Set in onPreFling and cleared in onPostFling, so fling-driven scrolls count only
                 * while a vertical fling is running.
                 */
                private var userFling = false

                /**
                 * Consumes nothing before the child, so the scrollable always receives the full
                 * delta.
                 */
                override fun onPreScroll(
                    available: Offset,
                    source: NestedScrollSource,
                ): Offset = super.onPreScroll(available, source)

                override fun onPostScroll(
                    consumed: Offset,
                    available: Offset,
                    source: NestedScrollSource,
                ): Offset {
                    // Feeding consumed rather than available means that at a list edge, where the
                    // child consumes zero, the policy drops the delta.
                    if (source == NestedScrollSource.UserInput || userFling) {
                        behavior.scroll(
                            y = consumed.y,
                            atTop = !state.canScrollBackward,
                        )
                    }
                    // Never consume anything: the rail only observes the scroll.
                    return Offset.Zero
                }

                override suspend fun onPreFling(available: Velocity): Velocity {
                    // Only a predominantly vertical fling drives the rail.
                    userFling = abs(available.y) > abs(available.x)
                    // Returns zero so the whole velocity is left for the child's fling.
                    return Velocity.Zero
                }

                override suspend fun onPostFling(
                    consumed: Velocity,
                    available: Velocity,
                ): Velocity {
                    userFling = false
                    return Velocity.Zero
                }
            }
        }
        this.nestedScroll(connection)
    }
}

/**
 * A [LazyColumn] whose scrolling drives the shared tab-bar rail through [tabBarScroll].
 */
@Composable
internal fun TabScrollColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: LazyListScope.() -> Unit,
) {
    // The same state goes to both the modifier and the list, so canScrollBackward describes this
    // list.
    LazyColumn(
        modifier = modifier.tabBarScroll(state),
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
}
