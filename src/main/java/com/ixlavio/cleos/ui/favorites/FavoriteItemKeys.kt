/*
 * Maps a list index to its card's key, so the index must be within items.
 */
package com.ixlavio.cleos.ui.favorites

internal class FavoriteItemKeys(private val key: (FavoriteCard) -> Any, private val items: List<FavoriteCard>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
