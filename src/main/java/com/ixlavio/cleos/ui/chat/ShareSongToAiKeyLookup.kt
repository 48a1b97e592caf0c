package com.ixlavio.cleos.ui.chat

/**
 * LazyColumn `key:` adapter: delegates the per-row key to the caller's lambda,
 * looking the item up by index in `items`.
 */
private class ShareSongToAiKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<@JvmSuppressWildcards Any>,
) : (Int) -> Any {
    /**
     * Keys must be distinct across items, and an index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
