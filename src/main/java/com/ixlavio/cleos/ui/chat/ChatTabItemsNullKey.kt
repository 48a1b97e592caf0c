/*
 * A function that ignores its argument and always returns null.
 */
package com.ixlavio.cleos.ui.chat

private object ChatTabItemsNullKey : (Any?) -> Any? {
        override fun invoke(p1: Any?): Nothing? = null
    }
