/*
 * Turns an item-based content-type function into a lookup by list index.
 */
package com.ixlavio.cleos.ui.feed

class FeedContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
