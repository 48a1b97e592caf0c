package com.ixlavio.cleos.ui.chat

/** Content-type extractor: evaluates [contentType] on the item at the given index. */
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items; a null item still reaches contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
