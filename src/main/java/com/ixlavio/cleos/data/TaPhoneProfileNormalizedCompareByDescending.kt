/*
 * Orders MyPhoneAlbumPhoto items by createdAt, newest first; other element types fail the cast.
 */
package com.ixlavio.cleos.data

import kotlin.comparisons.compareValues

class TaPhoneProfileNormalizedCompareByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as MyPhoneAlbumPhoto).createdAt, (a as MyPhoneAlbumPhoto).createdAt)
}
