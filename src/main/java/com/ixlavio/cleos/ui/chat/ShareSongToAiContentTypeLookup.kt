package com.ixlavio.cleos.ui.chat

/**
 * LazyColumn `contentType:` adapter: delegates the per-row content type to the
 * caller's lambda, looking the item up by index in `items`.
 */
private class ShareSongToAiContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<@JvmSuppressWildcards Any>,
) : (Int) -> Any? {
    /**
     * A null from contentType puts the row in the unspecified bucket, and the index must lie
     * within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
