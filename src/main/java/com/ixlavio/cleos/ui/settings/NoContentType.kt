package com.ixlavio.cleos.ui.settings

/** No content-type — every row is the same. */
private object NoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}
