package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.data.db.CompanionEntity

/** Maps a list index to the item content type for lazy list items. */
class MyPhoneScreenContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<CompanionEntity>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an out-of-range index; null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
