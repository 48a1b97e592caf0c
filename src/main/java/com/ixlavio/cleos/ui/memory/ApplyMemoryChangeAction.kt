/*
 * Applies one memory change through the store, then clears the selection and posts an undo hint.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.MemoryChangeEntity

internal suspend fun applyMemoryChangeAction(owner: Long, container: AppContainer, event: MemoryChangeEntity, selected: MutableState<Long?>, problem: MutableState<String?>) {
  container.memoryStore.apply(owner, event.id)
  // Skipped if apply throws.
  selected.value = null
  problem.value = "已采用，可在改动记录中撤销。"
}
