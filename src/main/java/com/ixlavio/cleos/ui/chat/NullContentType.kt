package com.ixlavio.cleos.ui.chat

/**
 * LazyColumn `contentType` used when the caller supplies none. Returning `null`
 * maps every item to the unspecified content-type bucket.
 */
private object NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so all rows share one bucket and may reuse each other's compositions.
     */
    override fun invoke(item: Any?): Any? = null
}
