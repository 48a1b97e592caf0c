/*
 * Orders map entries by their value, largest first; each value must be a Long.
 */
package com.ixlavio.cleos.data

import kotlin.comparisons.compareValues

class TaPhoneProfileNormalizedSortedByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as Map.Entry<*, *>).value as Long, (a as Map.Entry<*, *>).value as Long)
}
