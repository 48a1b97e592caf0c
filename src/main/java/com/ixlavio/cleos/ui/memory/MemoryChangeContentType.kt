/*
 * Wraps a per-entity content-type function as an index lookup over the given list.
 */
package com.ixlavio.cleos.ui.memory

import com.ixlavio.cleos.data.db.MemoryChangeEntity

/**
 * 按下标取出列表项并返回其内容类型。
 */
class MemoryChangeContentType(
    private val contentType: (MemoryChangeEntity) -> Any,
    private val items: List<MemoryChangeEntity>
) : (Int) -> Any {
  /**
   * An index outside items throws.
   */
  override operator fun invoke(index: Int) = contentType(items[index])
}
