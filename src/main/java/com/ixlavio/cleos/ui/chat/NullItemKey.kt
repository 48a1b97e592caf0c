package com.ixlavio.cleos.ui.chat

/** Function that returns null for every item. */
object NullItemKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item, including a null one, yields null.
     */
    override fun invoke(it: Any?): Any? = null
}
