package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.data.db.CompanionEntity

/** Maps a list index to the item key for lazy list items. */
class MyPhoneScreenKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<CompanionEntity>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
