package com.ixlavio.cleos.ui.settings

/** Positional key for the item at [index].
 *
 * @param key Per-item key.
 * @param items Items the adapter wraps.
 */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must be within items; otherwise the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
