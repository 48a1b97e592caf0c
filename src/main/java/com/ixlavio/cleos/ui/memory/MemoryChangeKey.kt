package com.ixlavio.cleos.ui.memory

import com.ixlavio.cleos.data.db.MemoryChangeEntity

/**
 * 按下标取出列表项并返回其稳定键。
 */
class MemoryChangeKey(
    private val key: (MemoryChangeEntity) -> Any,
    private val items: List<MemoryChangeEntity>
) : (Int) -> Any {
  /**
   * index must lie within items, or the lookup throws.
   */
  override operator fun invoke(index: Int) = key(items[index])
}
