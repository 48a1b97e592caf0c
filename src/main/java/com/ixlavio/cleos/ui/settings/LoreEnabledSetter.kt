/*
 * Turns a switch callback into a fire-and-forget database update that saves a copy of one lore
 * entry with the new enabled flag and a fresh timestamp.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.LoreEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoreEnabledSetter(
    private val scope: CoroutineScope,
    private val c: AppContainer,
    private val e: LoreEntity,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        scope.launch { c.db.lore().update(e.copy(enabled = on, updatedAt = System.currentTimeMillis())) }
    }
}
