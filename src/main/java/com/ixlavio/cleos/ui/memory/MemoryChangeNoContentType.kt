/*
 * Shared stateless content-type lambda whose argument is ignored.
 */
package com.ixlavio.cleos.ui.memory

/**
 * 列表项不区分内容类型，始终返回 null。
 */
object MemoryChangeNoContentType : (Any?) -> Any? {
  override operator fun invoke(it: Any?): Any? = null
}
