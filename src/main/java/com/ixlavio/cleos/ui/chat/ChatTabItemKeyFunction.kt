/*
 * Maps a list index to that item's key by applying key to items[p1].
 */
package com.ixlavio.cleos.ui.chat

private class ChatTabItemKeyFunction(
        private val key: (Any?) -> Any,
        private val items: List<Any?>,
    ) : (Int) -> Any {
        override fun invoke(p1: Int): Any = key(items[p1])
    }
