/*
 * Opens the memory behind a row only after checking that it still exists under the given owner,
 * clearing the shared selection before calling onOpen.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.MemoryEntity

class OpenMemoryAction(
    private val container: AppContainer,
    private val row: MemoryEntity,
    private val onOpen: (Long) -> Unit,
    private val selected: MutableState<Long?>,
) {
    suspend operator fun invoke(owner: Long) {
        // The memory must still exist and belong to this companion
        container.db.memories().get(row.id)?.takeIf { it.companionId == owner }
            ?: error("原记忆已移除")
        // Only reached when the check passes, because error throws IllegalStateException, which
        // leaves the selection set and onOpen uncalled.
        selected.value = null
        onOpen(row.id)
    }
}
