package com.ixlavio.cleos.data

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Interior spacing of the bubble. Values are clamped to 0..[MAX]; the shifts
 * derived from them grow linearly up to [DEFAULT] and stay constant above it.
 */
object BubbleSpacing {
    /**
     * Also the divisor in top and bottom, so it must stay above zero; spacing 3 gives top 2 and
     * bottom 3.5.
     */
    const val DEFAULT = 6
    const val MAX = 24

    fun normalized(value: Int) = value.coerceIn(0, MAX)

    /** Upper shift for [value]: 0 at spacing 0, 4 at [DEFAULT] and above. */
    fun top(value: Int): Float = normalized(value).coerceAtMost(DEFAULT) * 4f / DEFAULT

    /** Lower shift for [value]: 0 at spacing 0, 7 at [DEFAULT] and above. */
    fun bottom(value: Int): Float = normalized(value).coerceAtMost(DEFAULT) * 7f / DEFAULT

}
