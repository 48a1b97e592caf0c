/*
 * Maps a list index to that item's content type by applying contentType to items[p1].
 */
package com.ixlavio.cleos.ui.chat

private class ChatTabItemContentTypeFunction(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : (Int) -> Any? {
        override fun invoke(p1: Int): Any? = contentType(items[p1])
    }
