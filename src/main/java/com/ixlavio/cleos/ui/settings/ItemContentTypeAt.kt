package com.ixlavio.cleos.ui.settings

/** Positional content-type for the item at [index]. */
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up the item by index before applying contentType; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
