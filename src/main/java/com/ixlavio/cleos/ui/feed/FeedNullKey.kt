/*
 * A function that ignores its argument and always returns null.
 */
package com.ixlavio.cleos.ui.feed

object FeedNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
