package com.ixlavio.cleos.ui.favorites

/** Default for favorite rows: always yields no value. */
internal object NoFavoriteItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
