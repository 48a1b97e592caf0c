package com.ixlavio.cleos.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import kotlin.math.abs

/**
 * The px offset of [target]'s origin in [source]'s local coords. Uses `localPositionOf`
 * when both share a root and falls back to `localToScreen` otherwise.
 * Returns null when either side is detached, when the lookup throws, or when the
 * result is not finite.
 */
internal fun backdropOffset(
    source: LayoutCoordinates,
    target: LayoutCoordinates,
): Offset? {
    if (!source.isAttached || !target.isAttached) return null
    val o = try {
        if (source.findRootCoordinates() == target.findRootCoordinates()) {
            source.localPositionOf(target, Offset.Zero)
        } else {
            // When the roots differ, localPositionOf cannot relate the two, so the screen-space
            // difference of the two origins is used instead.
            target.localToScreen(Offset.Zero) - source.localToScreen(Offset.Zero)
        }
    } catch (e: IllegalArgumentException) {
        // Lookup failures mean no offset is available, and callers skip drawing rather than crash.
        return null
    } catch (e: IllegalStateException) {
        return null
    }
    // Comparisons with NaN are false and infinities exceed Float.MAX_VALUE, so a non-finite
    // component yields null.
    return if (kotlin.math.abs(o.x) <= Float.MAX_VALUE && kotlin.math.abs(o.y) <= Float.MAX_VALUE) o else null
}
