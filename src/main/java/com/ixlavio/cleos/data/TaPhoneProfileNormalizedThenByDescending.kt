/*
 * Applies the previous comparator first, and only when it reports a tie orders MyPhoneAlbumPhoto
 * items by id, highest first.
 */
package com.ixlavio.cleos.data

import kotlin.comparisons.compareValues

class TaPhoneProfileNormalizedThenByDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val current = previous.compare(a, b)
        if (current != 0) return current
        return compareValues((b as MyPhoneAlbumPhoto).id, (a as MyPhoneAlbumPhoto).id)
    }
}
