package com.ixlavio.cleos.ui.settings

// Default lambda for lazy list items: always yields null.
internal object NoItemKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
