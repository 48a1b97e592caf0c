/*
 * Converts a drag into a new corner and offset by working in distance from the left edge.
 */
package com.ixlavio.cleos.data

import kotlin.math.roundToInt

/**
 * 把气泡从 [corner] + [offset] 水平拖动 [dx]，返回新的 "$top$side" 与 offset。
 *
 * 拖动后的位置落在左半边就吸附左边，否则吸附右边；offset 限制在 ±64 内。
 */
fun moveBubbleAnchor(
    corner: String,
    offset: Int,
    width: Float,
    size: Int,
    dx: Float
): Pair<String, Int> {
    val inset = 24f
    val travel = (width - size).coerceAtLeast(0f)
    val start = if (corner.endsWith("l")) {
        offset.toFloat().coerceIn(-inset, travel)
    } else {
        // A right anchor's offset is measured from the right edge, so adding travel converts it;
        // e.g. width 300 and size 100 give travel 200, and offset -10 becomes 190.
        offset.toFloat().coerceIn(-travel, inset) + travel
    }
    val target = (start + dx).coerceIn(-inset, travel + inset)
    val top = if (corner.startsWith("b")) "b" else "t"
    return if (target <= travel / 2f) {
        "${top}l" to target.roundToInt().coerceIn(-64, 64)
    } else {
        "${top}r" to (target - travel).roundToInt().coerceIn(-64, 64)
    }
}
