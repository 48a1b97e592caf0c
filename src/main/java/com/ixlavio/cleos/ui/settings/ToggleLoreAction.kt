/*
 * Toggles one lore entry's id in the shared selection by replacing the state value with the set
 * that LoreSelection.toggle returns.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.LoreSelection
import com.ixlavio.cleos.data.db.LoreEntity

internal class ToggleLoreAction(
    private val e: LoreEntity,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = LoreSelection.toggle(selected.value, listOf(e.id))
    }
}
