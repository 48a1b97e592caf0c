/*
 * Maps a list index to its card's content type, so the index must be within items.
 */
package com.ixlavio.cleos.ui.favorites

internal class FavoriteItemContentTypes(private val contentType: (FavoriteCard) -> Any?, private val items: List<FavoriteCard>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
