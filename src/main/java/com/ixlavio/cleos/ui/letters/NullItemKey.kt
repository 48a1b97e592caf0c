/*
 * Key function that ignores its argument and always returns null.
 */
package com.ixlavio.cleos.ui.letters

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
