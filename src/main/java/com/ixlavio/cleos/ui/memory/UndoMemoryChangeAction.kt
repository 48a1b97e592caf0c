/*
 * Undoes one memory change through the store, then clears the selection and posts a confirmation.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.MemoryChangeEntity

internal suspend fun undoMemoryChangeAction(owner: Long, container: AppContainer, event: MemoryChangeEntity, selected: MutableState<Long?>, problem: MutableState<String?>) {
  container.memoryStore.undo(owner, event.id)
  // Skipped if undo throws.
  selected.value = null
  problem.value = "已撤销。"
}
