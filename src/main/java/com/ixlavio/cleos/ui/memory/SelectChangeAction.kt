/*
 * Function object that marks one change as selected by writing its id into the shared selection
 * state that the other actions reset to null.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.MemoryChangeEntity

class SelectChangeAction(private val entity: MemoryChangeEntity, private val selected: MutableState<Long?>) : () -> Unit {
    override operator fun invoke() {
        selected.value = entity.id
    }
}
