/*
 * Dismisses a change for an owner through the memory store, then clears the shared selection; if
 * dismiss throws, the selection stays as it was.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.MemoryChangeEntity

class DismissChangeAction(private val container: AppContainer, private val event: MemoryChangeEntity, private val selected: MutableState<Long?>) {
    suspend operator fun invoke(owner: Long) {
        container.memoryStore.dismiss(owner, event.id)
        selected.value = null
    }
}
